// Stand-in for the host platform: a custom control that runs in the browser; here, the expression
// editor's client. It keeps the text, the caret position and the tags the server sends. Data with
// a value and no tags inserts the value at the position, as the client does, and the client then
// reports its whole text with a "setValue" event. The user's own events ("event KEY NAME {json}")
// are raised to the form's plug-ins as custom events.
package kd.bos.ext.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.host.Host;
import kd.bos.host.Shown;
import kd.bos.host.UserEvents;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control implements UserEvents, Shown {
    private String value = "";
    private int pos;
    private Object config;

    @SuppressWarnings("unchecked")
    public void setData(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        if (map.containsKey("config")) {
            config = map.get("config");
        }
        if (map.containsKey("value")) {
            String text = String.valueOf(map.get("value"));
            if (map.containsKey("config")) {
                value = text;
                pos = map.get("pos") == null ? 0 : ((Number) map.get("pos")).intValue();
            } else {
                int at = Math.min(map.get("pos") == null ? pos : ((Number) map.get("pos")).intValue(), value.length());
                value = value.substring(0, at) + text + value.substring(at);
                pos = at + text.length();
                Map<String, Object> content = new LinkedHashMap<>();
                content.put("value", value);
                content.put("pos", pos);
                fire("setValue", content);
            }
        }
    }

    @Override
    public void fire(String name, Map<String, Object> data) {
        if ("setValue".equals(name) && data.containsKey("value")) {
            value = String.valueOf(data.get("value"));
            pos = data.get("pos") == null ? value.length() : ((Number) data.get("pos")).intValue();
            data.put("pos", pos);
        }
        CustomEventArgs args = new CustomEventArgs(this, key, name, Host.json(data));
        ((FormView) view).getPlugins().forEach(p -> p.customEvent(args));
    }

    @Override
    public void show(Host host) {
        host.print("  editor " + key + ": " + value);
    }
}
