// Stand-in for the host platform: a button of the designer's bar was clicked ({"key": ...}).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class DesignerBarEvent extends EventObject {
    private final Map<String, Object> param;

    public DesignerBarEvent(Object source, Map<String, Object> param) {
        super(source);
        this.param = param;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
