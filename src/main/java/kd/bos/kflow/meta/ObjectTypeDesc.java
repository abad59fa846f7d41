package kd.bos.kflow.meta;

/**
 * The object type of a variable: the path of a business object's entity, "number" for its main
 * entity or "number.entryKey" for an entry.
 */
public class ObjectTypeDesc {
    private int type = ObjectType.DynamicEntity.getValue();
    private String entityPath;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(String entityPath) {
        this.entityPath = entityPath;
    }

    /**
     * The business object's number: the first segment of the path.
     */
    public String getEntityNumber() {
        return entityPath == null ? null : entityPath.split("\\.")[0];
    }
}
