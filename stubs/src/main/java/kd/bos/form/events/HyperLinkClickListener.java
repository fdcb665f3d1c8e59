// Stand-in for the platform interface kd.bos.form.events.HyperLinkClickListener: hears hyperlink clicks on a grid's cells.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
