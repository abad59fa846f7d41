// Stand-in for the host platform: a field of a card entry.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.control.FieldAp;

public class CardEntryFieldAp extends FieldAp {
}
