// Stand-in for the host platform: the grid of a list's layout.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListGridViewAp extends ContainerAp<Object> {
}
