// Stand-in for the host platform: reads data entities.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : EntityStore.load(EntityStore.type(entityName), filters, null)) {
            objects.put(object.getPkValue(), object);
        }
        return objects;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.load(EntityStore.type(type.getName()), new QFilter[] {new QFilter("id", "in", pks)}, null)
                .toArray(new DynamicObject[0]);
    }
}
