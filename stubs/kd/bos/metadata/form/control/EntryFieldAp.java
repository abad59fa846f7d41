// Stand-in for the host platform: the column of an entry field in an entry grid.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
