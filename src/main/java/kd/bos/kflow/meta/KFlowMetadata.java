package kd.bos.kflow.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.kflow.domain.KFlowMetaSerializer;

/**
 * A flow's metadata: the flat list of its elements.
 */
public class KFlowMetadata {
    private List<AbstractKFlowElement> items = new ArrayList<>();

    public List<AbstractKFlowElement> getItems() {
        return items;
    }

    public void setItems(List<AbstractKFlowElement> items) {
        this.items = items;
    }

    public AbstractKFlowElement getElement(String id) {
        for (AbstractKFlowElement item : items) {
            if (item.getId() != null && item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public KFlowRootAp getRoot() {
        for (AbstractKFlowElement item : items) {
            if (item instanceof KFlowRootAp) {
                return (KFlowRootAp) item;
            }
        }
        return null;
    }

    /**
     * The designer's form of the flow in one language: {"kflowmeta": map}.
     */
    public Map<String, Object> buildDesignMeta(String lcid) {
        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
        serializer.getBinder().setLCId(lcid);
        Map<String, Object> design = new HashMap<>(2);
        design.put("kflowmeta", serializer.serializeToMap(this));
        return design;
    }
}
