// Stand-in for the host platform: hears items of the designer losing the focus.
package kd.bos.form.control.events;

public interface MouseOutOfFocusListener {
    void mouseOutOfFocus(MouseOutOfFocusEvent event);
}
