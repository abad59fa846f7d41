package kd.bos.kflow.meta.activity;

import kd.bos.kflow.meta.AbstractKFlowElement;

/**
 * An activity that closes a page: its target is a page (View) variable.
 */
public class CloseFormActionAp extends AbstractKFlowElement {
    private String targetObject;

    public String getTargetObject() {
        return targetObject;
    }

    public void setTargetObject(String targetObject) {
        this.targetObject = targetObject;
    }
}
