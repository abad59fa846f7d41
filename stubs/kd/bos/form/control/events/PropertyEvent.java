// Stand-in for the host platform: a property of a designer item: its button was clicked or its
// alias is asked for. The parameters hold the property's form ("form"), value and the items
// ("context").
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class PropertyEvent extends EventObject {
    private final String itemId;
    private final String propertyName;
    private final String metaType;
    private final Map<String, Object> param;

    public PropertyEvent(Object source, String itemId, String propertyName, String metaType, Map<String, Object> param) {
        super(source);
        this.itemId = itemId;
        this.propertyName = propertyName;
        this.metaType = metaType;
        this.param = param;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPropertName() {
        return propertyName;
    }

    public String getMetaType() {
        return metaType;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
