// Stand-in for the host platform: loads whole data entities (base data resolved to its objects).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.loadById(entityName, pk);
    }

    /**
     * This stub ignores selectFields and loads the whole object, unlike the platform, which loads
     * only the named fields.
     */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.loadSingle(EntityStore.type(entityName), filters);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return EntityStore.loadSingle(EntityStore.type(entityName), filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityStore.type(entityName));
    }
}
