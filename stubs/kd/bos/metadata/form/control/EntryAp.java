// Stand-in for the host platform: the grid of an entry in a form's layout, with its columns.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<Object> {
}
