package kd.bos.kflow.meta;

/**
 * A loop over the rows an object variable's path names, e.g. "order.entryentity", each row named
 * by the item name; the elements inside it are its children.
 */
public class IteratorLoopAp extends AbstractKFlowElement {
    private String iteratorObjectName;
    private String itemName;

    public String getIteratorObjectName() {
        return iteratorObjectName;
    }

    public void setIteratorObjectName(String iteratorObjectName) {
        this.iteratorObjectName = iteratorObjectName;
    }

    /**
     * The name of the current row inside the loop.
     */
    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
