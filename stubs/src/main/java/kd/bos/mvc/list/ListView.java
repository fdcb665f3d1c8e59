// Stand-in for the platform class kd.bos.mvc.list.ListView: an open list; shows the entity's stored rows through the plug-ins' filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private int refreshCount;

    public ListView(ListShowParameter parameter, Metadata metadata) {
        super(parameter, metadata);
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) parameter;
    }

    @Override
    public String getBillFormId() {
        return getListShowParameter().getBillFormId();
    }

    @Override
    protected Control createControl(String key) {
        return metadata.getControls().containsKey(key) || !"billlistap".equals(key) ? super.createControl(key)
            : new BillList();
    }

    /** The rows the list shows now: the filters it was opened with and those its plug-ins set. */
    public List<DynamicObject> getRows() {
        List<QFilter> filters = new ArrayList<>(getListShowParameter().getListFilterParameter().getQFilters());
        if (getListShowParameter().getListFilterParameter().getFilter() != null) {
            filters.add(getListShowParameter().getListFilterParameter().getFilter());
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        e.setOrderBy(getListShowParameter().getListFilterParameter().getOrderBy());
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        return Query.load(getBillFormId(), all.toArray(new QFilter[0]), e.getOrderBy());
    }

    /** A user selects rows by primary key. */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            DynamicObject o = kd.bos.host.Store.load(getBillFormId(), pk);
            ListSelectedRow row = new ListSelectedRow(o == null ? pk : o.getPkValue());
            if (o != null && o.containsProperty("billno")) {
                row.setBillNo(o.getString("billno"));
            }
            if (o != null && o.containsProperty("billstatus")) {
                row.setBillStatus(o.getString("billstatus"));
            }
            if (o != null && o.containsProperty("number")) {
                row.setNumber(o.getString("number"));
                row.setName(o.getString("name"));
            }
            row.setRowKey(selected.size());
            selected.add(row);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    @Override
    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    @Override
    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }
}
