// Stand-in for the host platform: an entity of a business object (the main entity or an entry).
package kd.bos.metadata.entity;

public abstract class Entity<T, P> extends EntityItem<T> {
}
