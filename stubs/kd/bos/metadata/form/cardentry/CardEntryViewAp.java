// Stand-in for the host platform: the view of a card entry.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.ContainerAp;

public class CardEntryViewAp extends ContainerAp<Object> {
}
