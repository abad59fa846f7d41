package kd.bos.kflow.meta.activity;

import kd.bos.kflow.enums.DeleteEntryCondition;

/**
 * What a delete of page entry rows removes: the view variable, the entry, and by which condition.
 */
public class DeletePageEntryConfig {
    private String view;
    private String entry;
    private int type;
    private ExprInfo filter;
    private ExprInfo rowExpr;

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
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
