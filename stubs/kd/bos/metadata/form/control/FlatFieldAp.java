// Stand-in for the host platform: a field shown flat, without its caption.
package kd.bos.metadata.form.control;

public class FlatFieldAp extends FieldAp {
}
