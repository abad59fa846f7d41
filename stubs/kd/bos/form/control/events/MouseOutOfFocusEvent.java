// Stand-in for the host platform: an item of the designer lost the focus.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class MouseOutOfFocusEvent extends EventObject {
    private final Map<String, Object> param;

    public MouseOutOfFocusEvent(Object source, Map<String, Object> param) {
        super(source);
        this.param = param;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
