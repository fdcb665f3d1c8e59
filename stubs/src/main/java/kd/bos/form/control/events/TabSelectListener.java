// Stand-in for the platform interface kd.bos.form.control.events.TabSelectListener: hears tab selection.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
