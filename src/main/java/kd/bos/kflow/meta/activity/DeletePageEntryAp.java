package kd.bos.kflow.meta.activity;

import kd.bos.kflow.meta.AbstractKFlowElement;

/**
 * An activity that deletes rows of an entry of a page.
 */
public class DeletePageEntryAp extends AbstractKFlowElement {
}
