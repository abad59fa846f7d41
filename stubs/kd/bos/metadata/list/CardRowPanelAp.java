// Stand-in for the host platform: a card's row panel in a mobile list.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class CardRowPanelAp extends ContainerAp<Object> {
}
