package kd.bos.kflow.meta;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The flow itself: its key is the flow's number; the other elements are its children.
 */
public class KFlowRootAp extends AbstractKFlowElement {
    private LocaleString description;
    private String returnType;

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }
}
