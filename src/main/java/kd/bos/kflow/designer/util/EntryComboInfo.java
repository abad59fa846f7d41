/*
 * Plain mutable holder for one entry choice: the entry key, the variable that owns it, and the
 * captions of its entity and of the entry. KFlowDesignerUtil.buildEntryComboItems fills all four
 * fields through the setters.
 */
package kd.bos.kflow.designer.util;

/**
 * 分录下拉信息
 */
public class EntryComboInfo {

    private String entryKey;

    private String variableName;

    /**
     * Caption of the whole entity: its name, or its key when the name is null.
     */
    private String metaCaption;

    /**
     * Caption of this entry: its name, or its key when the name is null.
     */
    private String entryCaption;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public String getMetaCaption() {
        return metaCaption;
    }

    public void setMetaCaption(String metaCaption) {
        this.metaCaption = metaCaption;
    }

    public String getEntryCaption() {
        return entryCaption;
    }

    public void setEntryCaption(String entryCaption) {
        this.entryCaption = entryCaption;
    }
}
