// Stand-in for the host platform: entity types by name, from the entities' data files.
package kd.bos.entity;

import kd.bos.host.EntityStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = EntityStore.newType(entityName);
        if (type == null) {
            throw new IllegalArgumentException("no entity " + entityName);
        }
        return type;
    }
}
