// Stand-in for the host platform: hears clicks on an entry grid's rows.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
