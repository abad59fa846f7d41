// Stand-in for the host platform: a column of whole numbers, as a computed column without a field is.
package kd.bos.entity.list.column;

public class IntegerColumnDesc extends ColumnDesc {
    public IntegerColumnDesc(String key) {
        super(key);
    }
}
