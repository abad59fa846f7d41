package kd.bos.kflow.meta.activity;

import kd.bos.kflow.enums.DeleteEntryCondition;

/**
 * What a delete of a data object's entry rows removes: the entry (an expression on the object
 * variable) and by which condition.
 */
public class DeleteRecordEntryConfig {
    private ExprInfo entry;
    private int type;
    private ExprInfo filter;
    private ExprInfo rowExpr;

    public ExprInfo getEntry() {
        return entry;
    }

    public void setEntry(ExprInfo entry) {
        this.entry = entry;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public DeleteEntryCondition getConfigType() {
        return DeleteEntryCondition.forValue(type);
    }

    public ExprInfo getFilter() {
        return filter;
    }

    public void setFilter(ExprInfo filter) {
        this.filter = filter;
    }

    public ExprInfo getRowExpr() {
        return rowExpr;
    }

    public void setRowExpr(ExprInfo rowExpr) {
        this.rowExpr = rowExpr;
    }
}
