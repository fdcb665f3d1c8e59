// Stand-in for the HR platform's entry import (kd.hrmp.hies.entry): makes the template of a form's entry and imports sheet rows into it through the form's import plug-ins ("importPlugins" in its metadata) and their validator.
package kd.hrmp.hies.entry.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.host.Query;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

public final class EntryImporter {
    public static final String SHEET = "Sheet1";

    private EntryImporter() {
    }

    /**
     * The template's header columns in order: a reference field's column reads its number ("company.number") when the
     * plug-ins' format configuration names it, else the field key.
     */
    public static List<KeyValue> template(FormView view, String entryKey) {
        List<HREntryImportPlugin> plugins = plugins(view);
        BeforeCreateTemplateEventArgs t = new BeforeCreateTemplateEventArgs();
        plugins.forEach(p -> p.beforeCreateTemplate(t));
        List<KeyValue> headers = new ArrayList<>();
        headers.add(new KeyValue(entryKey + "_id", "id", new Object[] {new FieldHeaderWriterFormat()}, 0));
        for (IDataEntityProperty p : entryProperties(view, entryKey)) {
            String format = t.getF7formatCfg().get(p.getName());
            String key = p instanceof BasedataProp && format != null ? p.getName() + "." + format : p.getName();
            String name = p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
            headers.add(new KeyValue(key, name, new Object[] {new FieldHeaderWriterFormat()}, headers.size()));
        }
        BeforeCreateHeaderColumnEventArgs e = new BeforeCreateHeaderColumnEventArgs(headers);
        plugins.forEach(p -> p.beforeCreateHeaderColumn(e));
        headers.sort(Comparator.comparingInt(h -> h.seq));
        return headers;
    }

    /**
     * Imports sheet rows (header key to cell text) into the entry of the open form: the validator checks them, the
     * references are looked up by number, and the valid rows are filled into the entry. Returns the log of the
     * invalid rows, by row index.
     */
    public static ImportLog importRows(FormView view, String entryKey, List<Map<String, Object>> rows) {
        List<HREntryImportPlugin> plugins = plugins(view);
        AfterInitContextArgs ctx = new AfterInitContextArgs();
        plugins.forEach(p -> p.afterInitContext(ctx));
        BeforeTemplateValidateEventArgs tv = new BeforeTemplateValidateEventArgs();
        plugins.forEach(p -> p.beforeTemplateValidate(tv));
        List<ImportBillData> datas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject entry = new JSONObject();
            for (Map.Entry<String, Object> cell : rows.get(i).entrySet()) {
                // a reference column without a named field holds the number
                String[] path = (cell.getKey() + (view.getModel().getProperty(cell.getKey()) instanceof BasedataProp
                    ? ".number" : "")).split("\\.", 2);
                if (path.length == 2) {
                    JSONObject ref = (JSONObject) entry.computeIfAbsent(path[0], k -> new JSONObject());
                    ref.put(path[1], cell.getValue());
                } else {
                    entry.put(cell.getKey(), cell.getValue());
                }
            }
            JSONObject data = new JSONObject();
            data.put(entryKey, entry);
            datas.add(new ImportBillData(SHEET, i, i, data));
        }
        BeforeInitValidatorEventArgs iv = new BeforeInitValidatorEventArgs();
        plugins.forEach(p -> p.beforeInitValidator(iv));
        AbstractEntryValidateHandler custom = iv.getValidators().get(EntryValidatorEnum.CUSTOM_VALIDATOR);
        ImportLog log = new ImportLog();
        if (custom != null && custom.setValidatorRole() == ValidatorOrderEnum.BEFORE) {
            custom.validate(datas, log);
        }
        List<String> ignored = new ArrayList<>(ctx.getIgnoreValidateField());
        ignored.addAll(tv.getIgnoreValidateField());
        for (ImportBillData data : datas) {
            if (!log.getRowLogs().containsKey(data.getStartIndex())) {
                resolveReferences(view, entryKey, data, ignored, plugins, log);
            }
        }
        if (custom != null && custom.setValidatorRole() == ValidatorOrderEnum.AFTER) {
            custom.validate(datas, log);
        }
        List<ImportBillData> valid = new ArrayList<>();
        for (ImportBillData data : datas) {
            if (!log.getRowLogs().containsKey(data.getStartIndex())) {
                valid.add(data);
            }
        }
        BeforeBackFillDataEventArgs bf = new BeforeBackFillDataEventArgs(view, valid);
        plugins.forEach(p -> p.beforeBackFillData(bf));
        fill(view, entryKey, valid);
        AfterBackFillDataEventArgs af = new AfterBackFillDataEventArgs(view);
        plugins.forEach(p -> p.afterBackFillData(af));
        view.updateView(entryKey);
        return log;
    }

    /** Each reference cell gets the id of the basedata whose number (or other named field) it holds. */
    private static void resolveReferences(FormView view, String entryKey, ImportBillData data, List<String> ignored,
        List<HREntryImportPlugin> plugins, ImportLog log) {
        JSONObject entry = data.getData().getJSONObject(entryKey);
        for (IDataEntityProperty p : entryProperties(view, entryKey)) {
            Object cell = entry.get(p.getName());
            if (!(p instanceof BasedataProp) || !(cell instanceof JSONObject) || ignored.contains(p.getName())) {
                continue;
            }
            JSONObject ref = (JSONObject) cell;
            if (ref.containsKey("id") || ref.isEmpty()) {
                continue;
            }
            String field = ref.keySet().iterator().next();
            BeforeQueryRefBdEventArgs q = new BeforeQueryRefBdEventArgs(p.getName(), true,
                new QFilter[] {new QFilter(field, "=", ref.get(field))});
            plugins.forEach(pl -> pl.beforeQueryRefBd(q));
            List<kd.bos.dataentity.entity.DynamicObject> hits = Query.match(((BasedataProp) p).getBaseEntityId(), q.getFilters());
            if (hits.isEmpty()) {
                log.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                    "“" + p.getDisplayName().getLocaleValue() + "”的值“" + ref.get(field) + "”不存在。");
            } else {
                ref.put("id", hits.get(0).getPkValue());
            }
        }
    }

    private static void fill(FormView view, String entryKey, List<ImportBillData> valid) {
        view.getModel().beginInit();
        try {
            for (ImportBillData data : valid) {
                JSONObject entry = data.getData().getJSONObject(entryKey);
                int row = view.getModel().createNewEntryRow(entryKey);
                for (IDataEntityProperty p : entryProperties(view, entryKey)) {
                    Object cell = entry.get(p.getName());
                    if (cell instanceof JSONObject && p instanceof BasedataProp) {
                        cell = ((JSONObject) cell).get("id");
                    } else if (cell instanceof JSONObject && p instanceof MuliLangTextProp) {
                        cell = ((JSONObject) cell).get("zh_CN");
                    }
                    if (cell != null) {
                        view.getModel().setValue(p.getName(), cell, row);
                    }
                }
            }
        } finally {
            view.getModel().endInit();
        }
    }

    private static List<IDataEntityProperty> entryProperties(FormView view, String entryKey) {
        List<IDataEntityProperty> out = new ArrayList<>();
        DynamicCollectionProperty entry = (DynamicCollectionProperty) view.getModel().getProperty(entryKey);
        for (IDataEntityProperty p : entry.getDynamicCollectionItemPropertyType().getProperties()) {
            if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                out.add(p);
            }
        }
        return out;
    }

    private static List<HREntryImportPlugin> plugins(FormView view) {
        List<HREntryImportPlugin> out = new ArrayList<>();
        com.alibaba.fastjson.JSONArray names = view.getMetadata().getRaw().getJSONArray("importPlugins");
        for (String cls : names == null ? new ArrayList<String>() : names.toJavaList(String.class)) {
            try {
                out.add((HREntryImportPlugin) Class.forName(cls).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create import plug-in " + cls, e);
            }
        }
        return out;
    }
}
