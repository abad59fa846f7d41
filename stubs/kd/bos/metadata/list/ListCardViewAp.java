// Stand-in for the host platform: the card view of a mobile list.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListCardViewAp extends ContainerAp<Object> {
}
