package kd.bos.kflow.meta;

/**
 * A loop over the rows an object variable's path names, e.g. "order.entryentity"; the elements
 * inside it are its children.
 */
public class IteratorLoopAp extends AbstractKFlowElement {
    private String iteratorObjectName;

    public String getIteratorObjectName() {
        return iteratorObjectName;
    }

    public void setIteratorObjectName(String iteratorObjectName) {
        this.iteratorObjectName = iteratorObjectName;
    }
}
