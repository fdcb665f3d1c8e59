// Stand-in for the platform interface kd.bos.form.control.events.RowClickEventListener: hears row clicks of an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }
}
