package kd.bos.kflow.meta.activity;

/**
 * What a delete of page entry rows removes: the entry of a view variable, and by which condition.
 */
public class DeletePageEntryConfig extends DeleteEntryConfig {
    private String view;
    private String entry;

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
}
