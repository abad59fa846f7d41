// Stand-in for the host platform: the data-entity type of a class.
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
    private static final Map<Class<?>, DataEntityType> TYPES = new ConcurrentHashMap<>();

    public static DataEntityType getDataEntityType(Class<?> type) {
        return TYPES.computeIfAbsent(type, DataEntityType::new);
    }
}
