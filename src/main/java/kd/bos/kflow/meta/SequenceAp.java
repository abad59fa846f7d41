/*
 * Holds the two endpoint ids of a line. KFlowValidator turns each line whose endpoints both exist
 * into an origin-to-destination edge for its reachability walk.
 */
package kd.bos.kflow.meta;

/**
 * A line from one element (origin) to another (destination).
 */
public class SequenceAp extends AbstractKFlowElement {
    private String originId;
    private String destId;

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public String getDestId() {
        return destId;
    }

    public void setDestId(String destId) {
        this.destId = destId;
    }
}
