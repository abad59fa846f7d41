// Stand-in for the host platform: hears clicks on a filter grid's values.
package kd.bos.form.control.events;

public interface FilterGridValueClickListener {
    void filterGridValueClick(FilterGridValueClickEvent event);
}
