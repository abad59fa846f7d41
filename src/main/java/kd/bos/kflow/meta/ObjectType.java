package kd.bos.kflow.meta;

/**
 * What an object variable holds: a business object's data entity or a plain Java object.
 */
public enum ObjectType {
    DynamicEntity(0), JavaObject(1);

    private final int value;

    ObjectType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
