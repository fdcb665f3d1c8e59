// Stand-in host: runs a print template's plug-in on data from the store: loads data sources, custom data, grids and rows.
package kd.bos.host;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.AfterOutputRowEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

public final class Print {
    private final AbstractPrintPlugin plugin;
    private final Map<String, List<DataRowSet>> data = new LinkedHashMap<>();
    private final Map<String, List<List<PWGridCellBo>>> grids = new LinkedHashMap<>();

    /** A print of a template: its metadata names the template's plug-in. */
    public Print(String templateId) {
        String pluginClass = Metadata.form(templateId).getPlugins().get(0);
        try {
            plugin = (AbstractPrintPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An entity data source: the stored objects meeting the filters, one row each; the plug-in hears afterLoadData. */
    public Print load(String dsName, String entity, QFilter... filters) {
        List<DataRowSet> rows = new ArrayList<>();
        for (DynamicObject o : Query.load(entity, filters, null)) {
            rows.add(row(o));
        }
        return loaded(dsName, rows);
    }

    /** A data source of given rows (e.g. workflow data): keys to values. */
    public Print load(String dsName, List<Map<String, Object>> values) {
        List<DataRowSet> rows = new ArrayList<>();
        for (Map<String, Object> v : values) {
            DataRowSet r = new DataRowSet();
            v.forEach((k, x) -> r.put(k, field(x)));
            rows.add(r);
        }
        return loaded(dsName, rows);
    }

    private Print loaded(String dsName, List<DataRowSet> rows) {
        plugin.afterLoadData(new AfterLoadDataEvent(new PrtDataSource(dsName), rows));
        data.put(dsName, rows);
        return this;
    }

    /** A custom data source that the plug-in fills. */
    public Print custom(String dsName) {
        CustomDataLoadEvent e = new CustomDataLoadEvent(new PrtDataSource(dsName));
        plugin.loadCustomData(e);
        data.put(dsName, e.getCustomDataRows());
        return this;
    }

    /** A grid widget of the given columns, about to print: the plug-in may add rows. */
    public Print grid(String widgetKey, int columns) {
        BeforeOutputGridEvent e = new BeforeOutputGridEvent(widgetKey, columns);
        plugin.beforeOutputWidget(e);
        grids.put(widgetKey, e.getRows());
        return this;
    }

    /** Another widget about to print. */
    public Print widget(String widgetKey) {
        plugin.beforeOutputWidget(new BeforeOutputWidgetEvent(widgetKey));
        return this;
    }

    /** A grid row printed with one cell bound to a field of a data source; returns the cell as printed. */
    public PWGridCellBo outputRow(String dsName, String bindField, String text) {
        PWGridCellBo cell = new PWGridCellBo(dsName, bindField, text);
        List<PWGridCellBo> cells = new ArrayList<>();
        cells.add(cell);
        plugin.afterOutputRow(new AfterOutputRowEvent(cells));
        return cell;
    }

    public List<DataRowSet> rows(String dsName) {
        return data.get(dsName);
    }

    public List<List<PWGridCellBo>> gridRows(String widgetKey) {
        return grids.get(widgetKey);
    }

    /** What prints for a field of the first row of a data source; null when the row has no such field. */
    public String text(String dsName, String key) {
        List<DataRowSet> rows = data.get(dsName);
        Field f = rows == null || rows.isEmpty() ? null : rows.get(0).getField(key);
        return f == null ? null : f.getOutputText();
    }

    static DataRowSet row(DynamicObject o) {
        DataRowSet r = new DataRowSet();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            r.put(p.getName(), field(o.get(p.getName())));
        }
        return r;
    }

    private static Field field(Object v) {
        Field f;
        if (v instanceof DynamicObjectCollection) {
            List<DataRowSet> rows = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                rows.add(row(o));
            }
            f = new CollectionField();
            f.setValue(rows);
            return f;
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            v = o.containsProperty("name") ? o.getString("name") : String.valueOf(o.getPkValue());
        }
        if (v instanceof Long) {
            f = new LongField();
        } else if (v instanceof Date) {
            f = new DateTimeField();
            v = new Timestamp(((Date) v).getTime());
        } else {
            f = new TextField();
        }
        f.setValue(v);
        return f;
    }
}
