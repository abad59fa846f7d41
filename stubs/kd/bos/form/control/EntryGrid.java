// Stand-in for the host platform: the grid of an entry; the user clicks a row, which becomes the
// focus row (none, -1, until then).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.host.FormDataModel;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final EntryState state = new EntryState();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    private final Map<String, Object> columnProperties = new LinkedHashMap<>();

    /** Sets a column's property, e.g. its visibility ("vi"). */
    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }

    public EntryState getEntryState() {
        return state;
    }

    public void clickRow(int row) {
        if (row < 0 || row >= view.getModel().getEntryRowCount(key)) {
            throw new IllegalArgumentException("no row " + row + " in " + key);
        }
        state.focusRow = row;
        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex(key, row);
        RowClickEvent event = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(event));
    }

    /** Where the user is in the grid. */
    public static class EntryState {
        private int focusRow = -1;

        public int getFocusRow() {
            return focusRow;
        }
    }
}
