// Stand-in for the host platform: one cell of a list row is packaged; the source is its column.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.column.ColumnDesc;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final List<String> noLinkKey = new ArrayList<>();
    private Object formatValue;

    public PackageDataEvent(ColumnDesc source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public String getColKey() {
        return ((ColumnDesc) getSource()).getKey();
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
