package kd.bos.kflow.meta.activity;

/**
 * What a delete of a data object's entry rows removes: the entry (an expression on the object
 * variable), and by which condition.
 */
public class DeleteRecordEntryConfig extends DeleteEntryConfig {
    private ExprInfo entry;

    public ExprInfo getEntry() {
        return entry;
    }

    public void setEntry(ExprInfo entry) {
        this.entry = entry;
    }
}
