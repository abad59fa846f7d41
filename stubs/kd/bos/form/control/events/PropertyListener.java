// Stand-in for the host platform: hears the designer's property buttons and alias requests.
package kd.bos.form.control.events;

public interface PropertyListener {
    void click(PropertyEvent e);

    void getPropertyAlias(PropertyEvent e);
}
