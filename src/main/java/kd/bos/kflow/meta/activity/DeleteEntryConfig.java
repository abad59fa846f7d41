package kd.bos.kflow.meta.activity;

import kd.bos.kflow.enums.DeleteEntryCondition;

/**
 * Which rows of an entry a delete removes: all, those a filter selects or those a row expression
 * names (the condition is the type's value).
 */
public abstract class DeleteEntryConfig {
    private int type;
    private ExprInfo filter;
    private ExprInfo rowExpr;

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
