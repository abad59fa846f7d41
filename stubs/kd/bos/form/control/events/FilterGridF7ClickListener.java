// Stand-in for the host platform: hears a filter grid's value lookups.
package kd.bos.form.control.events;

public interface FilterGridF7ClickListener {
    void filterGridF7Click(FilterGridF7ClickEvent evt);
}
