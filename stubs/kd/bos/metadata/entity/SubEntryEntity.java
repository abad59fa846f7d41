// Stand-in for the host platform: an entry under another entry.
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
    private String parentEntryId;

    public String getParentEntryId() {
        return parentEntryId;
    }

    public void setParentEntryId(String parentEntryId) {
        this.parentEntryId = parentEntryId;
    }
}
