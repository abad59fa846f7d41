// Stand-in for the host platform: what an entity's field tree holds.
package kd.bos.metadata.treebuilder;

public class EntityFieldTreeBuildOption {
    private boolean includeParentEntity;
    private boolean includeChildEntity;
    private boolean outTextWithKey;
    private boolean includeBDPropPK;
    private boolean includeBDRefProp;
    private String currentEntity;

    public void setIncludeParentEntity(boolean includeParentEntity) {
        this.includeParentEntity = includeParentEntity;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isOutTextWithKey() {
        return outTextWithKey;
    }

    public void setOutTextWithKey(boolean outTextWithKey) {
        this.outTextWithKey = outTextWithKey;
    }

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    public boolean isIncludeBDRefProp() {
        return includeBDRefProp;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public String getCurrentEntity() {
        return currentEntity;
    }

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }
}
