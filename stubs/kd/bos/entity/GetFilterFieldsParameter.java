// Stand-in for the host platform: which fields of an entity a filter may use.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    /**
     * These three flags are stored but never read in this stub, so they change no filter column,
     * unlike the platform.
     */
    private boolean needMulBasedataField;
    private boolean needFieldCompareType;
    private boolean compatibleProductMode;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setNeedMulBasedataField(boolean needMulBasedataField) {
        this.needMulBasedataField = needMulBasedataField;
    }

    public void setNeedFieldCompareType(boolean needFieldCompareType) {
        this.needFieldCompareType = needFieldCompareType;
    }

    public void setbCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
