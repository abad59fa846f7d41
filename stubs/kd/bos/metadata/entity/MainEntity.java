// Stand-in for the host platform: the main entity of a business object.
package kd.bos.metadata.entity;

public class MainEntity extends Entity<Object, Object> {
}
