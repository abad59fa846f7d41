// Stand-in for the host platform: the type of base data, with the properties holding its number
// and name.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return getProperty("number") == null ? null : "number";
    }

    public String getNameProperty() {
        return getProperty("name") == null ? null : "name";
    }
}
