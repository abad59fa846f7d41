package kd.bos.kflow.meta.event;

import kd.bos.kflow.meta.AbstractKFlowElement;

/**
 * Where a flow starts.
 */
public class StartEventAp extends AbstractKFlowElement {
}
