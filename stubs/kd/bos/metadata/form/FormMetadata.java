// Stand-in for the host platform: a form's layout: its flat list of controls (each with its parent
// id; after createIndex the containers hold their children) and the design maps it was read from,
// beside its entities' design maps.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormMetadata {
    private String id;
    private String key;
    private final List<ControlAp<?>> items = new ArrayList<>();
    private List<Map<String, Object>> designItems = new ArrayList<>();
    private List<Map<String, Object>> entityItems = new ArrayList<>();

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

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setDesignItems(List<Map<String, Object>> designItems) {
        this.designItems = designItems;
    }

    public void setEntityItems(List<Map<String, Object>> entityItems) {
        this.entityItems = entityItems;
    }

    public FormAp getRootAp() {
        return (FormAp) items.stream().filter(i -> i instanceof FormAp).findFirst().orElse(null);
    }

    /** Puts each control into its container's items. */
    public void createIndex() {
        for (ControlAp<?> item : items) {
            if (item instanceof ContainerAp) {
                ((ContainerAp<?>) item).getItems().clear();
            }
        }
        for (ControlAp<?> item : items) {
            for (ControlAp<?> parent : items) {
                if (parent instanceof ContainerAp && parent.getId().equals(item.getParentId())) {
                    ((ContainerAp<?>) parent).getItems().add(item);
                }
            }
        }
    }

    /** {"formmeta": {"Items": [...]}, "entitymeta": {"Items": [...]}}. */
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("formmeta", Map.of("Items", designItems));
        meta.put("entitymeta", Map.of("Items", entityItems));
        return meta;
    }
}
