// Stand-in for the host platform: a control of a form's layout.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public class ControlAp<T> extends AbstractElement {
}
