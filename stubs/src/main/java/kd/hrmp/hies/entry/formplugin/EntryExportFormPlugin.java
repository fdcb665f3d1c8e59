// Stand-in for the HR platform's entry export: after an "export_entrydata*" operation it exports the entry named in the form's metadata ("entryExport": {"entry", "plugin"}), runs the export plug-in's events and hands the file to the user.
package kd.hrmp.hies.entry.formplugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Metadata;
import kd.bos.mvc.form.FormView;
import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

public class EntryExportFormPlugin extends AbstractFormPlugin {
    /** An exported file: its name, header and rows. */
    public static class ExportFile {
        public final String fileName;
        public final List<KeyValue> header;
        public final List<List<Object>> rows;

        ExportFile(String fileName, List<KeyValue> header, List<List<Object>> rows) {
            this.fileName = fileName;
            this.header = header;
            this.rows = rows;
        }
    }

    private static final Map<String, ExportFile> FILES = new ConcurrentHashMap<>();

    /** The file behind a download url. */
    public static ExportFile file(String url) {
        return FILES.get(url);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (!e.getOperateKey().startsWith("export_entrydata") || !e.getOperationResult().isSuccess()) {
            return;
        }
        JSONObject spec = ((FormView) getView()).getMetadata().getRaw().getJSONObject("entryExport");
        String entry = spec.getString("entry");
        HREntryExportPlugin plugin;
        try {
            plugin = (HREntryExportPlugin) Class.forName(spec.getString("plugin")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        AfterInitContextArgs context = new AfterInitContextArgs(getModel(), Metadata.form(getView().getEntityId()).getName());
        plugin.afterInitContext(context);
        EntryProp entryProp = (EntryProp) getModel().getProperty(entry);
        List<KeyValue> header = new ArrayList<>();
        header.add(new KeyValue(entry + "_id", "ID", new Object[0], 0));
        for (IDataEntityProperty p : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
            if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                header.add(new KeyValue(p.getName(), p.getDisplayName() == null ? p.getName()
                    : p.getDisplayName().getLocaleValue(), new Object[0], header.size()));
            }
        }
        plugin.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(header));
        header.sort(Comparator.comparingInt(k -> k.seq));
        List<List<Object>> rows = new ArrayList<>();
        for (DynamicObject row : getModel().getEntryEntity(entry)) {
            List<Object> cells = new ArrayList<>();
            for (KeyValue k : header) {
                cells.add((entry + "_id").equals(k.getKey()) ? row.getPkValue() : row.get(k.getKey()));
            }
            rows.add(cells);
        }
        // This stub writes no spreadsheet: the url only keys the header and rows kept in memory in
        // FILES and read back through file(url), while the platform's entry export gives the user
        // an actual Excel file to download.
        String url = "/export/" + context.getFileName() + ".xlsx";
        FILES.put(url, new ExportFile(context.getFileName(), header, rows));
        getView().download(url);
    }
}
