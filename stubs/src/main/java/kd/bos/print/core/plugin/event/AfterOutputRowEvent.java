// Stand-in for the platform class kd.bos.print.core.plugin.event.AfterOutputRowEvent: a printed grid row and its cells.
package kd.bos.print.core.plugin.event;

import java.util.List;

import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

public class AfterOutputRowEvent {
    private final List<PWGridCellBo> cells;

    public AfterOutputRowEvent(List<PWGridCellBo> cells) {
        this.cells = cells;
    }

    public PWGridCellBo getCell(int index) {
        return cells.get(index);
    }
}
