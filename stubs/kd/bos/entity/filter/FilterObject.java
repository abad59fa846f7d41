// Stand-in for the host platform: the filter a builder makes, and the fields it may compare.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterObject {
    private final List<FilterField> compareFields = new ArrayList<>();
    private String filter = "";

    public void addCompareFileds(List<FilterField> fields) {
        compareFields.addAll(fields);
    }

    public List<FilterField> getCompareFields() {
        return compareFields;
    }

    public String getFilter() {
        return filter;
    }

    void setFilter(String filter) {
        this.filter = filter;
    }
}
