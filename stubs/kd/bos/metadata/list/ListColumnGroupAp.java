// Stand-in for the host platform: a group of a list's columns.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListColumnGroupAp extends ContainerAp<Object> {
}
