// Stand-in for the platform class kd.bos.list.BillList: the grid of a list, with its selection.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/**
 * Forwards each call to the bound list view. selectRows maps in-range row keys to the primary keys
 * of the shown rows and drops the others. Until columns are set, the column list comes from the
 * view's columns, with none fixed.
 */
public class BillList extends Control {
    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public String getBillFormId() {
        return list().getBillFormId();
    }

    /** Every row the list shows now, row keys in order. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return ((kd.bos.mvc.list.ListView) view).getAllRows();
    }

    /** Selects the shown rows with the given row keys. */
    public void selectRows(int[] rowKeys) {
        kd.bos.mvc.list.ListView list = (kd.bos.mvc.list.ListView) view;
        ListSelectedRowCollection all = list.getAllRows();
        java.util.List<Object> pks = new java.util.ArrayList<>();
        for (int rowKey : rowKeys) {
            if (rowKey >= 0 && rowKey < all.size()) {
                pks.add(all.get(rowKey).getPrimaryKeyValue());
            }
        }
        list.select(pks.toArray());
    }

    /** The list's columns as maps of listFieldKey and fixed (state "listFieldsControlColumns"). */
    @SuppressWarnings("unchecked")
    public java.util.List<java.util.Map<String, Object>> getListFieldsControlColumns() {
        Object columns = state.get("listFieldsControlColumns");
        if (columns == null) {
            java.util.List<java.util.Map<String, Object>> maps = new java.util.ArrayList<>();
            for (kd.bos.list.IListColumn c : ((kd.bos.mvc.list.ListView) view).getListColumns()) {
                java.util.Map<String, Object> m = new java.util.HashMap<>();
                m.put("listFieldKey", c.getListFieldKey());
                m.put("fixed", false);
                maps.add(m);
            }
            return maps;
        }
        return (java.util.List<java.util.Map<String, Object>>) columns;
    }

    public void setListFieldsControlColumns(java.util.List<java.util.Map<String, Object>> columns) {
        state.put("listFieldsControlColumns", columns);
    }
}
