// Stand-in for the platform class kd.bos.print.core.plugin.event.BeforeOutputGridEvent: a grid widget to which the plug-in adds rows.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

public class BeforeOutputGridEvent extends BeforeOutputWidgetEvent {
    private final int columns;
    private final List<List<PWGridCellBo>> rows = new ArrayList<>();

    public BeforeOutputGridEvent(String widgetKey, int columns) {
        super(widgetKey);
        this.columns = columns;
    }

    /** Adds a row of the grid's cells, of the given height. */
    public List<PWGridCellBo> addRow(int height) {
        List<PWGridCellBo> row = new ArrayList<>();
        for (int i = 0; i < columns; i++) {
            row.add(new PWGridCellBo(getWidgetKey(), null, null));
        }
        rows.add(row);
        return row;
    }

    public List<List<PWGridCellBo>> getRows() {
        return rows;
    }
}
