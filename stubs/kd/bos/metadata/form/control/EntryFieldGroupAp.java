// Stand-in for the host platform: a group of columns in an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryFieldGroupAp extends ContainerAp<Object> {
}
