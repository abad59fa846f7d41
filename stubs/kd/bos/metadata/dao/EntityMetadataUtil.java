// Stand-in for the host platform: the fields of a business object a filter may compare: its
// header fields and its entries' fields ("entry.field").
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterField;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadataUtil {
    public List<FilterField> getFilterFields(EntityMetadata meta) {
        List<FilterField> fields = new ArrayList<>();
        for (EntityItem<?> item : meta.getItems()) {
            if (item instanceof Field) {
                Entity<?, ?> entity = meta.getEntitys().stream().filter(e -> e.getId().equals(item.getParentId())).findFirst().orElseThrow();
                fields.add(new FilterField(entity instanceof MainEntity ? item.getKey() : entity.getKey() + "." + item.getKey()));
            }
        }
        return fields;
    }
}
