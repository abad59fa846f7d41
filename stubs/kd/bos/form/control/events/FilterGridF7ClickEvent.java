// Stand-in for the host platform: a filter grid's value lookup is about to open; a listener may
// cancel it.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterGridF7ClickEvent extends EventObject {
    private boolean cancel;

    public FilterGridF7ClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
