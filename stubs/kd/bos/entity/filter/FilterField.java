// Stand-in for the host platform: a field a filter may compare.
package kd.bos.entity.filter;

public class FilterField {
    private final String fieldName;

    public FilterField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
