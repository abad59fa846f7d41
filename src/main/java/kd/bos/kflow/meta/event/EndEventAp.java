package kd.bos.kflow.meta.event;

import kd.bos.kflow.meta.AbstractKFlowElement;

/**
 * Where a flow ends.
 */
public class EndEventAp extends AbstractKFlowElement {
}
