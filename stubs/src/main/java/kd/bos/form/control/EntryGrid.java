// Stand-in for the platform class kd.bos.form.control.EntryGrid: the grid of an entry, with its selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(key, rows[rows.length - 1]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        getModel().setEntryCurrentRowIndex(key, focusRow);
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public List<Integer> getSelectedRowList() {
        List<Integer> l = new ArrayList<>();
        for (int r : selectRows) {
            l.add(r);
        }
        return l;
    }
}
