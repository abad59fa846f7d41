// Stand-in for the host platform: a field of a business object's entity, with its database type
// (a java.sql.Types code) and, for base data, the base-data entity.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    private int fieldDBType;
    private String baseEntityId;

    public int getFieldDBType() {
        return fieldDBType;
    }

    public void setFieldDBType(int fieldDBType) {
        this.fieldDBType = fieldDBType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
