// Stand-in for the host platform: deletes data entities by primary key.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] pks) {
        return EntityStore.delete((MainEntityType) type, new QFilter[] {new QFilter("id", "in", pks)});
    }
}
