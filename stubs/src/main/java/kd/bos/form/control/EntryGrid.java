// Stand-in for the platform class kd.bos.form.control.EntryGrid: the grid of an entry, with its selected rows and the operation columns its package-data listeners shape.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    private final List<kd.bos.form.control.events.PackageDataListener> packageDataListeners = new ArrayList<>();
    private final java.util.Map<String, List<String>> hiddenItems = new java.util.HashMap<>();

    public void addPackageDataListener(kd.bos.form.control.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** Hides items of an operation column on one row. */
    public void hideOperateItems(String columnKey, int row, List<String> operationKeys) {
        hiddenItems.computeIfAbsent(columnKey + "#" + row, k -> new ArrayList<>()).addAll(operationKeys);
    }

    /**
     * The items of an operation column, row by row, as the grid packages its rows: items hidden on a row stay hidden,
     * then the package-data listeners may hide or lock them.
     */
    public List<List<kd.bos.form.operatecol.OperationColItem>> getOperationCells(String columnKey,
        String... operationKeys) {
        List<List<kd.bos.form.operatecol.OperationColItem>> cells = new ArrayList<>();
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getModel().getEntryEntity(key);
        for (int r = 0; r < rows.size(); r++) {
            List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
            for (String k : operationKeys) {
                kd.bos.form.operatecol.OperationColItem item = new kd.bos.form.operatecol.OperationColItem(k);
                item.setVisible(!hiddenItems.getOrDefault(columnKey + "#" + r, new ArrayList<>()).contains(k));
                items.add(item);
            }
            kd.bos.entity.datamodel.events.PackageDataEvent e = new kd.bos.entity.datamodel.events.PackageDataEvent(
                new OperationColumn(columnKey), rows.get(r), items);
            for (kd.bos.form.control.events.PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                l.packageData(e);
            }
            cells.add(items);
        }
        return cells;
    }

    private final List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** A user clicks the cell of the field on the row. */
    public void cellClick(String fieldKey, int row) {
        for (kd.bos.form.control.events.CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(new kd.bos.form.control.events.CellClickEvent(this, fieldKey, row));
        }
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A user clicks a row: it becomes the selected and current row, then the row-click listeners hear of it. */
    public void rowClick(int row) {
        selectRows(row);
        for (kd.bos.form.control.events.RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row));
        }
    }

    /** Sets a property (e.g. isFixed) of a column of the grid. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        state.put(fieldKey + "." + property, value);
    }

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

    private final List<kd.bos.form.events.HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A user clicks the hyperlink of a field on a row: the row is selected, then the listeners hear of it. */
    public void hyperLinkClick(String fieldName, int row) {
        selectRows(new int[] {row});
        kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row);
        for (kd.bos.form.events.HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
