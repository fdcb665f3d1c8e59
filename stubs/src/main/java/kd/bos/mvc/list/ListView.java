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

    private final java.util.Map<String, kd.bos.filter.FilterColumn> filterColumns = new java.util.LinkedHashMap<>();
    private final List<kd.bos.list.IListColumn> listColumns = new ArrayList<>();

    /** The list's filter panel and its columns (one per field of the entity) are built as it opens. */
    public void initList() {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getModel().getDataEntityType().getProperties()) {
            listColumns.add(new kd.bos.list.ListColumn(p.getName()));
        }
        kd.bos.form.events.FilterContainerInitArgs fe = new kd.bos.form.events.FilterContainerInitArgs(this, filterColumns);
        kd.bos.form.events.BeforeCreateListColumnsArgs ce = new kd.bos.form.events.BeforeCreateListColumnsArgs(this, listColumns);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(fe);
                ((AbstractListPlugin) p).beforeCreateListColumns(ce);
            }
        }
    }

    /** A column of the filter panel as the plug-ins set it, or null. */
    public kd.bos.filter.FilterColumn getFilterColumn(String fieldName) {
        return filterColumns.get(fieldName);
    }

    public List<kd.bos.list.IListColumn> getListColumns() {
        return listColumns;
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
        if ("btnok".equals(key) && getListShowParameter().isLookUp() && !metadata.getControls().containsKey(key)) {
            // a picker's OK returns the selected rows to the parent and closes
            return new kd.bos.form.control.Button() {
                @Override
                protected void afterClick() {
                    returnDataToParent(getSelectedRows());
                    close();
                }
            };
        }
        Control c = metadata.getControls().containsKey(key) || !"billlistap".equals(key) ? super.createControl(key)
            : new BillList();
        c = c == null && "toolbarap".equals(key) ? new kd.bos.form.control.Toolbar() : c;
        if (c instanceof kd.bos.form.control.Toolbar) {
            // the platform hands a list's toolbar clicks to every plug-in of the list
            for (IFormPlugin p : plugins) {
                if (p instanceof kd.bos.form.control.events.ItemClickListener) {
                    c.addItemClickListener((kd.bos.form.control.events.ItemClickListener) p);
                }
            }
        }
        return c;
    }

    /** The rows the list shows now: the filters it was opened with and those its plug-ins set. */
    public List<DynamicObject> getRows() {
        List<QFilter> filters = new ArrayList<>(getListShowParameter().getListFilterParameter().getQFilters());
        if (getListShowParameter().getListFilterParameter().getFilter() != null) {
            filters.add(getListShowParameter().getListFilterParameter().getFilter());
        }
        Object biz = getListShowParameter().getCustomParam("bizQFilterKey");
        if (biz != null) {
            // a filter a plug-in passed the list in its custom parameters, serialized
            filters.add(QFilter.fromSerializedString(biz.toString()));
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        e.setOrderBy(getListShowParameter().getListFilterParameter().getOrderBy());
        QFilter rule = kd.bos.servicehelper.permission.PermissionServiceHelper.getDataRule(
            kd.bos.context.RequestContext.get().getCurrUserId(), getBillFormId());
        if (rule != null) {
            e.getDataPermQFilters().add(rule);
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        all.addAll(e.getDataPermQFilters());
        return Query.load(getModel().getDataEntityType().getName(), all.toArray(new QFilter[0]), e.getOrderBy());
    }

    /**
     * The cells the list shows for the given columns, row by row: the plug-ins may give the data provider, and
     * format each cell in packageData.
     */
    public List<java.util.Map<String, Object>> getCells(String... columns) {
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(
            this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider()
            : args.getListDataProvider();
        provider.setListView(this);
        List<java.util.Map<String, Object>> cells = new ArrayList<>();
        // Every shown row is read in one call, because a limit of 0 means all rows here; the
        // platform's list instead asks its data provider for one page of rows at a time.
        kd.bos.dataentity.entity.DynamicObjectCollection page = provider.getData(0, 0);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforePackageData(
                    new kd.bos.entity.datamodel.events.BeforePackageDataEvent(this, page));
            }
        }
        for (DynamicObject row : page) {
            java.util.Map<String, Object> line = new java.util.LinkedHashMap<>();
            for (String column : columns) {
                Object value = row.getDataEntityType().getProperty(column) == null ? null : row.get(column);
                kd.bos.entity.datamodel.events.PackageDataEvent pe = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.list.column.AbstractColumnDesc(column), row, value);
                for (IFormPlugin p : new ArrayList<>(plugins)) {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).packageData(pe);
                    }
                }
                line.put(column, pe.getFormatValue());
            }
            cells.add(line);
        }
        return cells;
    }

    /** A user clicks the hyperlink of a field on the row of the given primary key. */
    public void hyperLinkClick(String fieldName, Object pk) {
        select(pk);
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(this, fieldName, 0);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
    }

    /** A user selects rows by primary key. */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            DynamicObject o = kd.bos.host.Store.load(getModel().getDataEntityType().getName(), pk);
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
            if (o != null && o.containsProperty("org") && o.get("org") instanceof DynamicObject) {
                row.setMainOrgId(o.getLong("org_id"));
            }
            row.setRowKey(rowKey(row.getPrimaryKeyValue()));
            selected.add(row);
        }
    }

    @Override
    /** The live selection: plug-ins may clear it and add rows before running a list operation. */
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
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
        // Unlike the platform's list view, which reloads and redraws its rows on refresh, this
        // stub's refresh only counts the call, and getRefreshCount reports that count.
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    /** A user opens a row's bill: plug-ins see beforeShowBill and may change the status or cancel. */
    public FormView showBill(Object pk) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setStatus(kd.bos.bill.OperationStatus.EDIT);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, p);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(e);
            }
        }
        if (e.isCancel()) {
            return null;
        }
        showForm(p);
        return kd.bos.host.Driver.lastShown(this);
    }

    /** The rows the list shows now, as selected-row infos with their row keys. */
    public ListSelectedRowCollection getAllRows() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject o : getRows()) {
            ListSelectedRow row = new ListSelectedRow(o.getPkValue());
            row.setRowKey(all.size());
            all.add(row);
        }
        return all;
    }

    /** The row key of a primary key among the shown rows; -1 when not shown. */
    private int rowKey(Object pk) {
        List<DynamicObject> rows = getRows();
        for (int i = 0; i < rows.size(); i++) {
            if (kd.bos.host.Store.key(rows.get(i).getPkValue()).equals(kd.bos.host.Store.key(pk))) {
                return i;
            }
        }
        return -1;
    }

    private final kd.bos.entity.filter.ControlFilters controlFilters = new kd.bos.entity.filter.ControlFilters();

    @Override
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        return controlFilters;
    }

    /**
     * The items of an operation column on each row (by primary key), with the given operations, as the plug-ins'
     * beforePackageData and packageData leave them.
     */
    public java.util.Map<Object, List<kd.bos.form.operatecol.OperationColItem>> getOperationCells(String columnKey,
        String... operationKeys) {
        ListDataProvider provider = new ListDataProvider();
        provider.setListView(this);
        kd.bos.dataentity.entity.DynamicObjectCollection page = provider.getData(0, 0);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforePackageData(
                    new kd.bos.entity.datamodel.events.BeforePackageDataEvent(this, page));
            }
        }
        java.util.Map<Object, List<kd.bos.form.operatecol.OperationColItem>> cells = new java.util.LinkedHashMap<>();
        for (DynamicObject row : page) {
            List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
            for (String key : operationKeys) {
                items.add(new kd.bos.form.operatecol.OperationColItem(key));
            }
            kd.bos.entity.datamodel.events.PackageDataEvent pe = new kd.bos.entity.datamodel.events.PackageDataEvent(
                new kd.bos.list.column.ListOperationColumnDesc(columnKey), row, items);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).packageData(pe);
                }
            }
            cells.put(row.getPkValue(), items);
        }
        return cells;
    }
}
