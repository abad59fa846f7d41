// Stand-in for the host platform: which entity's fields a form's field tree lists (by the entity's
// id, which its grid shares; the main entity when none), and which layout classes it leaves out.
package kd.bos.metadata.treebuilder;

public class FormFieldTreeBuildOption extends TreeBuildOption {
    private String currentEntityId;
    private boolean includeParentEntity;

    public String getCurrentEntityId() {
        return currentEntityId;
    }

    public void setCurrentEntityId(String currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    public void setIncludeParentEntity(boolean includeParentEntity) {
        this.includeParentEntity = includeParentEntity;
    }
}
