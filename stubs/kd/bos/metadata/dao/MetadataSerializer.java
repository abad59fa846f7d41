// Stand-in for the host platform: a business object's design metadata as maps ("Items": its
// entities and fields, each with Id, Key, Name, ParentId and _Type_).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataSerializer {
    private final String modelType;

    public MetadataSerializer(String modelType) {
        this.modelType = modelType;
    }

    public Map<String, Object> serializeToMap(EntityMetadata meta) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (EntityItem<?> item : meta.getItems()) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("Id", item.getId());
            map.put("Key", item.getKey());
            map.put("Name", String.valueOf(item.getName()));
            map.put("ParentId", item.getParentId());
            map.put("_Type_", item.getClass().getSimpleName());
            items.add(map);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("Id", meta.getId());
        result.put("ModelType", modelType);
        result.put("Items", items);
        return result;
    }
}
