package kd.bos.kflow.meta;

import kd.bos.metadata.AbstractElement;

/**
 * An element of a flow: a node, a line or a parameter, placed in its container by the parent id.
 */
public abstract class AbstractKFlowElement extends AbstractElement {
}
