// Stand-in for the host platform: the filter columns of an entity: its header fields and its
// entries' fields ("entry.field"), each with its caption and the compare types.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityTypeUtil {
    private static final List<String> COMPARE_TYPES = List.of("=", "<>", ">", ">=", "<", "<=", "like");

    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, parameter.getEntityType(), "", "");
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String prefix, String captionPrefix) {
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry()) {
                addColumns(columns, property.getItemType(), property.getName() + ".", property.getDisplayName() + ".");
                continue;
            }
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", prefix + property.getName());
            column.put("fieldCaption", captionPrefix + property.getDisplayName());
            // Every column gets this same fixed operator list and an empty items list in this
            // stub, whereas the platform picks compare types by field type.
            column.put("compareTypes", COMPARE_TYPES);
            column.put("items", new ArrayList<>());
            columns.add(column);
        }
    }
}
