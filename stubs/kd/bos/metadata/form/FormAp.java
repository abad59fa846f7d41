// Stand-in for the host platform: the root of a form's layout.
package kd.bos.metadata.form;

public class FormAp extends ContainerAp<Object> {
}
