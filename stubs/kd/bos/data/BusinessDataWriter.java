// Stand-in for the host platform: writes data entities.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {
    public static void delete(String entityName, QFilter[] filters) {
        EntityStore.delete(EntityStore.type(entityName), filters);
    }

    public static Object[] save(IDataEntityType type, Object[] objects) {
        for (Object object : objects) {
            EntityStore.save((DynamicObject) object);
        }
        return objects;
    }
}
