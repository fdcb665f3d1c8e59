// Stand-in for the platform class kd.bos.report.ReportList: a report's list: runs the report query with the filter panel's values, packages and merges cells, exports.
package kd.bos.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportList extends Control {
    private final Map<String, Object> entryState = new HashMap<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<List<String>> noMerge = new ArrayList<>();
    private final List<String> mergeColumns = new ArrayList<>();
    private String[] columns = new String[0];

    public Map<String, Object> getEntryState() {
        return entryState;
    }

    /**
     * The search of the filter panel: the data plug-in named "reportDataPlugin" in the form's metadata runs with the
     * values of the form's fl_ fields and the given column head filters; the form's plug-ins package every cell.
     */
    public void search(QFilter... headFilters) throws Throwable {
        FormView v = (FormView) view;
        FilterInfo filter = new FilterInfo();
        for (IDataEntityProperty p : v.getModel().getDataEntityType().getProperties()) {
            if (p.getName().startsWith("fl_")) {
                filter.addFilterItem(p.getName(), filterValue(v.getModel().getValue(p.getName())));
            }
        }
        for (QFilter f : headFilters) {
            filter.getHeadFilters().add(f);
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        String cls = v.getMetadata().getRaw().getString("reportDataPlugin");
        AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(cls)
            .getDeclaredConstructor().newInstance();
        DataSet set = data.query(param, null);
        columns = set.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType("report");
        for (String c : columns) {
            type.registerSimpleProperty(c, Object.class, null);
        }
        type.registerSimpleProperty("fseq", Integer.class, 0);
        rows = new DynamicObjectCollection(type, null);
        for (Row r : set) {
            DynamicObject o = new DynamicObject(type);
            for (String c : columns) {
                o.getValues().put(c, r.get(c));
            }
            o.getValues().put("fseq", rows.size() + 1);
            rows.add(o);
        }
        mergeColumns.clear();
        noMerge.clear();
        // This stub never calls setSortAndFilter, which the platform calls for a report's columns.
        for (AbstractReportFormPlugin p : plugins()) {
            p.setMergeColums(mergeColumns);
        }
        for (DynamicObject o : rows) {
            List<String> keys = new ArrayList<>();
            for (String c : columns) {
                PackageDataEvent e = new PackageDataEvent(new ReportColumn(c), o, o.get(c) == null ? "" : o.get(c));
                for (AbstractReportFormPlugin p : plugins()) {
                    p.packageData(e);
                }
                keys.addAll(e.getNoMergeKey());
            }
            noMerge.add(keys);
        }
    }

    private static Object filterValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            // a multi-basedata field filters by the picked objects themselves
            DynamicObjectCollection picked = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                picked.add(row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row);
            }
            return picked;
        }
        return value;
    }

    private List<AbstractReportFormPlugin> plugins() {
        List<AbstractReportFormPlugin> out = new ArrayList<>();
        for (IFormPlugin p : ((FormView) view).getPlugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                out.add((AbstractReportFormPlugin) p);
            }
        }
        return out;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** True when a cell shows merged with the one above: a merged column, equal values, merging not broken. */
    public boolean isMerged(int row, String column) {
        return row > 0 && mergeColumns.contains(column) && !noMerge.get(row).contains(column)
            && Objects.equals(rows.get(row - 1).get(column), rows.get(row).get(column));
    }

    /** Selects rows by their row number (fseq, from 1). */
    public void selectRows(Integer... seqs) {
        List<Integer> sel = new ArrayList<>();
        for (Integer s : seqs) {
            sel.add(s);
        }
        entryState.put("selRows", sel);
    }

    /** Exports the list: the plug-ins name the file and may drop rows; the file is downloaded. */
    public DynamicObjectCollection export() {
        entryState.putIfAbsent("selRows", new ArrayList<Integer>());
        List<String> name = new ArrayList<>();
        DynamicObjectCollection data = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        data.addAll(rows);
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (String c : columns) {
            cols.add(new ReportColumn(c));
        }
        for (AbstractReportFormPlugin p : plugins()) {
            p.setExcelName(name);
            p.preProcessExportData(cols, data, new NumberFormatProvider());
        }
        view.download((name.isEmpty() ? "report" : name.get(name.size() - 1)) + ".xlsx");
        return data;
    }
}
