// Stand-in for the host platform: the metadata of a business object's entities.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private String modelType;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    @SuppressWarnings("rawtypes")
    public List<Entity> getEntitys() {
        List<Entity> entities = new ArrayList<>();
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                entities.add((Entity) item);
            }
        }
        return entities;
    }

    public Field<?> getFieldById(String fieldId) {
        return (Field<?>) items.stream()
                .filter(i -> i instanceof Field && i.getId().equals(fieldId)).findFirst().orElse(null);
    }

    public MainEntity getRootEntity() {
        return (MainEntity) items.stream().filter(i -> i instanceof MainEntity).findFirst().orElse(null);
    }

    public EntryEntity getEntryById(String entryId) {
        return (EntryEntity) items.stream().filter(i -> i instanceof EntryEntity && i.getId().equals(entryId)).findFirst().orElse(null);
    }
}
