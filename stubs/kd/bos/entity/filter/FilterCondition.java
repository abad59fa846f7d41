// Stand-in for the host platform: a filter: its rows and the filter text built from them.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();
    private String filter = "";

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /** Each row as {leftBracket, fieldName, compareType, value: [values], rightBracket, logic}. */
    public List<Map<String, Object>> createMetaData() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (SimpleFilterRow row : filterRow) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("leftBracket", row.getLeftBracket());
            map.put("fieldName", row.getFieldName());
            map.put("compareType", row.getCompareType());
            List<String> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue() == null ? null : v.getValue().toString()));
            map.put("value", values);
            map.put("rightBracket", row.getRightBracket());
            map.put("logic", row.getLogic());
            rows.add(map);
        }
        return rows;
    }
}
