// Stand-in for the host platform: a row of a card entry.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.ContainerAp;

public class CardEntryRowAp extends ContainerAp<Object> {
}
