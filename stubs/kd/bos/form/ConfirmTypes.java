// Stand-in for the host platform: the look of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save, Wait
}
