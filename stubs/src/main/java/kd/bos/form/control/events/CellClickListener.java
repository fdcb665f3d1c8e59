// Stand-in for the platform interface kd.bos.form.control.events.CellClickListener: listens to cell clicks of an entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent evt);

    void cellDoubleClick(CellClickEvent evt);
}
