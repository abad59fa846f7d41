// Stand-in for the host platform: the value of a filter grid's row was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterGridValueClickEvent extends EventObject {
    private final int row;

    public FilterGridValueClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
