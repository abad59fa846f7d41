// Stand-in for the host platform: the type of a main entity (a bill or base data).
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }
}
