// Stand-in for the host platform: the flow designer's canvas, which runs in a browser in the real
// platform. It keeps the content that open gave (which the user may replace), applies setProperty
// to the item it names, records the errors and the guide flag, and raises its events on the user's
// command, filling in a property's value and the items (the context) from its content.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.MouseOutOfFocusEvent;
import kd.bos.form.control.events.MouseOutOfFocusListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.host.Host;
import kd.bos.host.UserEvents;
import kd.bos.mvc.form.FormView;

public class KFlowDesigner extends Control implements UserEvents {
    private final List<DesignerBarListener> barListeners = new ArrayList<>();
    private final List<PropertyListener> propertyListeners = new ArrayList<>();
    private final List<MouseOutOfFocusListener> focusListeners = new ArrayList<>();
    private Map<String, Object> content;
    private List<Map<String, Object>> errors = new ArrayList<>();
    private boolean guide;
    private Map<String, Object> editing = Map.of();

    public void addBarListener(DesignerBarListener listener) {
        barListeners.add(listener);
    }

    public void addPropertyButtonClickListener(PropertyListener listener) {
        propertyListeners.add(listener);
    }

    public void addMouseOutOfFocusListener(MouseOutOfFocusListener listener) {
        focusListeners.add(listener);
    }

    public void open(Map<String, Object> metadata) {
        content = copy(metadata);
        print("canvas opened: " + items().size() + " items");
    }

    public Map<String, Object> getContent() {
        return content == null ? null : copy(content);
    }

    public void showGuide(boolean show) {
        guide = show;
        print("canvas: guide " + (show ? "shown" : "hidden"));
    }

    public void showErrors(List<Map<String, Object>> errors) {
        this.errors = errors;
        print("canvas errors: " + (errors.isEmpty() ? "none" : Host.json(errors)));
    }

    /** Applies {itemId, propertyName, value[, alias]} to the item (as JSON, which the canvas gets). */
    public void setProperty(Map<String, Object> property) {
        Map<String, Object> item = item((String) property.get("itemId"));
        item.put((String) property.get("propertyName"), copy(property.get("value")));
        print("canvas: " + property.get("itemId") + "." + property.get("propertyName") + " = " + Host.json(property.get("value"))
                + (property.containsKey("alias") ? ", alias " + Host.json(String.valueOf(property.get("alias"))) : ""));
    }

    /** Applies each property; rows a list returned ([{value, alias}], naming no item) become the
     * values of the property whose button was clicked, with their aliases. */
    @SuppressWarnings("unchecked")
    public void setProperty(List<?> properties) {
        if (!properties.isEmpty() && !((Map<String, Object>) properties.get(0)).containsKey("itemId")) {
            Map<String, Object> property = new HashMap<>(editing);
            property.put("value", properties.stream().map(p -> ((Map<String, Object>) p).get("value")).toList());
            property.put("alias", String.join(",", properties.stream().map(p -> String.valueOf(((Map<String, Object>) p).get("alias"))).toList()));
            setProperty(property);
            return;
        }
        for (Object property : properties) {
            setProperty((Map<String, Object>) property);
        }
    }

    /**
     * The user's commands: "content" replaces the content; "bar" clicks a bar button; "property"
     * clicks an item's property button and "alias" asks for its alias ({itemId, propertyName,
     * form}); "focusout" leaves an item ({itemId}).
     */
    @Override
    public void fire(String name, Map<String, Object> data) {
        switch (name) {
            case "content":
                content = copy(data);
                break;
            case "bar":
                barListeners.forEach(l -> l.designerBarClick(new DesignerBarEvent(this, data)));
                break;
            case "property":
            case "alias":
                PropertyEvent event = propertyEvent(data);
                for (PropertyListener listener : propertyListeners) {
                    if ("property".equals(name)) {
                        listener.click(event);
                    } else {
                        listener.getPropertyAlias(event);
                    }
                }
                break;
            case "focusout":
                focusListeners.forEach(l -> l.mouseOutOfFocus(new MouseOutOfFocusEvent(this, data)));
                break;
            default:
                throw new IllegalArgumentException("no canvas event " + name);
        }
    }

    private PropertyEvent propertyEvent(Map<String, Object> data) {
        String itemId = (String) data.get("itemId");
        String propertyName = (String) data.get("propertyName");
        editing = Map.of("itemId", itemId, "propertyName", propertyName);
        Map<String, Object> param = new HashMap<>(data);
        param.put("value", item(itemId).get(propertyName));
        param.put("context", copy(items()));
        return new PropertyEvent(this, itemId, propertyName, "kflowmeta", param);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> items() {
        return (List<Map<String, Object>>) ((Map<String, Object>) content.get("kflowmeta")).get("Items");
    }

    private Map<String, Object> item(String itemId) {
        return items().stream().filter(i -> itemId.equals(i.get("Id"))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no item " + itemId + " on the canvas"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        return (T) JSON.parse(JSON.toJSONString(value), Feature.OrderedField);
    }

    private void print(String line) {
        ((FormView) view).getHost().print(line);
    }
}
