// Stand-in host: runs an operation of a form, with its plug-in events and its work on the store as the metadata names it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * An operation in the metadata is "key": "type" or "key": {"type": type, "set": {field: value}}; the types are
 * save, submit, unsubmit, audit, unaudit, delete, enable, disable, new, refresh, close and donothing (the default);
 * "close": true closes the form after a successful operation.
 */
public final class Operations {
    private static final java.util.Map<String, String> NAMES = new java.util.HashMap<>();

    static {
        String[] names = {"save", "保存", "submit", "提交", "unsubmit", "撤销", "audit", "审核", "unaudit", "反审核",
            "delete", "删除", "enable", "启用", "disable", "禁用"};
        for (int i = 0; i < names.length; i += 2) {
            NAMES.put(names[i], names[i + 1]);
        }
    }

    private Operations() {
    }

    /** How many operations are running: one a user started, more when plug-ins run others inside it. */
    private static int running;

    public static OperationResult invoke(FormView view, String key, OperateOption option) {
        running++;
        try {
            return run(view, key, option);
        } finally {
            running--;
        }
    }

    private static OperationResult run(FormView view, String key, OperateOption option) {
        Object spec = view.getMetadata().getRaw().getJSONObject("operations") == null ? null
            : view.getMetadata().getRaw().getJSONObject("operations").get(key);
        String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type")
            : spec == null ? "donothing" : spec.toString();
        FormOperate op = "save".equals(type) ? new kd.bos.entity.operate.Save(key, type, option, view)
            : "submit".equals(type) ? new kd.bos.entity.operate.Submit(key, type, option, view)
            : new kd.bos.form.operate.EntityOperate(key, type, option, view);
        ListSelectedRowCollection selected = view instanceof ListView ? ((ListView) view).getSelectedRows()
            : new ListSelectedRowCollection();
        op.setListSelectedData(selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        for (IFormPlugin p : Forms.plugins(view)) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        result.setOperateKey(key);
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setShowMessage(false);
            if (before.getCancelMessage() != null) {
                view.showErrorNotification(before.getCancelMessage());
            }
            return result;
        }
        List<DynamicObject> targets = new ArrayList<>();
        if (view instanceof ListView) {
            for (Object pk : selected.getPrimaryKeyValues()) {
                DynamicObject o = Store.load(((ListView) view).getBillFormId(), pk);
                if (o != null) {
                    targets.add(o);
                }
            }
        } else if (view.getModel().getDataEntity() != null) {
            targets.add(view.getModel().getDataEntity());
        }
        if ("newentry".equals(type)) {
            // {"type": "newentry", "entry": key}: a new row at the end of the entry
            view.getModel().createNewEntryRow(((JSONObject) spec).getString("entry"));
            type = "donothing";
        }
        if ("deleteentry".equals(type)) {
            // {"type": "deleteentry", "entry": key}: the rows selected in the entry's grid go
            String entry = ((JSONObject) spec).getString("entry");
            view.getModel().deleteEntryRows(entry, ((kd.bos.form.control.EntryGrid) view.getControl(entry)).getSelectRows());
            type = "donothing";
        }
        checkDataRule(type, option, targets, result);
        validate(spec, key, option, targets, result);
        // "mustInput": true makes another operation check the form's required fields before its work, as a save does
        boolean mustInput = spec instanceof JSONObject && ((JSONObject) spec).getBooleanValue("mustInput");
        String missing = "save".equals(type) || "submit".equals(type) || mustInput ? missingInput(view) : null;
        if (missing == null && mustInput) {
            missing = missingField(view.getModel().getDataEntity(true));
        }
        if (missing != null) {
            result.setSuccess(false);
            result.getValidateResult().addValidateError(missing, view.getModel().getPKValue());
            targets.clear();
        }
        servicePlugins(spec, key, option, targets, result);
        work(type, spec instanceof JSONObject ? ((JSONObject) spec).getJSONObject("set") : null, targets, result);
        if (result.isSuccess() && !targets.isEmpty() && !(view instanceof ListView) && view.getMetadata().isStored()
            && ("save".equals(type) || "submit".equals(type))) {
            bindAttachments(view);
        }
        if (view instanceof ListView && "refresh".equals(type)) {
            ((ListView) view).refresh();
        }
        if (!(view instanceof ListView) && result.isSuccess()) {
            if ("save".equals(type) || "submit".equals(type)) {
                view.setStatus(OperationStatus.EDIT);
                view.getModel().setDataChanged(false);
            } else if ("new".equals(type)) {
                view.getModel().createNewData();
                view.setStatus(OperationStatus.ADDNEW);
            } else if ("refresh".equals(type)) {
                if (view.getModel().getPKValue() != null && Store.snapshotOf(
                    view.getModel().getDataEntityType().getName(), view.getModel().getPKValue()) != null) {
                    view.getModel().load(view.getModel().getPKValue());
                }
                // a refreshed form binds its data again
                java.util.EventObject bind = new java.util.EventObject(view);
                for (IFormPlugin p : Forms.plugins(view)) {
                    p.beforeBindData(bind);
                }
                for (IFormPlugin p : Forms.plugins(view)) {
                    p.afterBindData(bind);
                }
            } else if ("close".equals(type)) {
                view.close();
            }
        }
        view.getOperationResults().add(result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result, selected);
        for (IFormPlugin p : Forms.plugins(view)) {
            p.afterDoOperation(after);
        }
        // a donothing operation shows its result only when its checks refused data and no plug-in ran it inside
        // another operation: such a result is the plug-in's to show
        if (!"donothing".equals(type) && !"new".equals(type) && !"close".equals(type) && !"refresh".equals(type)
            || "donothing".equals(type) && running == 1 && !result.getValidateResult().getAllErrorInfo().isEmpty()) {
            view.showOperationResult(result, NAMES.getOrDefault(type, ""));
        }
        if (spec instanceof JSONObject && ((JSONObject) spec).getBooleanValue("close") && result.isSuccess()) {
            view.close();
        }
        return result;
    }

    /**
     * The operation's service plug-ins ({"type": ..., "plugins": [fqcn, ...]}) work on the objects before they are
     * kept; a plug-in that cancels stops the operation quietly: nothing is kept and the result fails with no message.
     */
    public static void servicePlugins(Object spec, String key, OperateOption option, List<DynamicObject> targets,
        OperationResult result) {
        if (!(spec instanceof JSONObject) || ((JSONObject) spec).getJSONArray("plugins") == null) {
            return;
        }
        for (String cls : ((JSONObject) spec).getJSONArray("plugins").toJavaList(String.class)) {
            try {
                kd.bos.entity.plugin.AbstractOperationServicePlugIn p = (kd.bos.entity.plugin.AbstractOperationServicePlugIn) Class
                    .forName(cls).getDeclaredConstructor().newInstance();
                p.setOption(option);
                p.setOperationResult(result);
                kd.bos.entity.plugin.args.BeginOperationTransactionArgs args = new kd.bos.entity.plugin.args
                    .BeginOperationTransactionArgs(key, targets.toArray(new DynamicObject[0]));
                p.beginOperationTransaction(args);
                if (args.isCancel()) {
                    result.setSuccess(false);
                    targets.clear();
                    return;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + cls, e);
            }
        }
    }

    /**
     * The operation's validators ({"type": ..., "validators": [fqcn, ...]}) check the objects; each refused object
     * leaves the list and its message goes into the result, which is then not a success.
     */
    public static void validate(Object spec, String key, OperateOption option, List<DynamicObject> targets,
        OperationResult result) {
        if (!(spec instanceof JSONObject) || ((JSONObject) spec).getJSONArray("validators") == null) {
            return;
        }
        String name = ((JSONObject) spec).getString("name");
        for (String cls : ((JSONObject) spec).getJSONArray("validators").toJavaList(String.class)) {
            kd.bos.entity.validate.AbstractValidator v;
            try {
                v = (kd.bos.entity.validate.AbstractValidator) Class.forName(cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create validator " + cls, e);
            }
            v.initialize(key, name == null ? NAMES.getOrDefault(key, key) : name, option, targets);
            v.validate();
            v.getErrors().forEach((pk, message) -> {
                result.setSuccess(false);
                result.getValidateResult().addValidateError(message, pk);
                targets.removeIf(o -> pk.equals(o.getPkValue()));
            });
        }
    }

    /** The operation's work on the given objects, as OperationServiceHelper runs it too. */
    public static void work(String type, JSONObject set, List<DynamicObject> targets, OperationResult result) {
        for (DynamicObject o : targets) {
            if (set != null) {
                for (String f : set.keySet()) {
                    o.set(f, set.get(f));
                }
            }
            String missing = "save".equals(type) || "submit".equals(type) ? missingField(o) : null;
            if (missing != null) {
                result.setSuccess(false);
                result.getValidateResult().addValidateError(missing, o.getPkValue());
                continue;
            }
            if (("save".equals(type) || "submit".equals(type)) && o.containsProperty("modifier")) {
                // the platform stamps who saved the data and when
                long user = kd.bos.context.RequestContext.get().getCurrUserId();
                java.util.Date now = Store.now();
                if (o.getDynamicObject("creator") == null && user != 0L) {
                    o.set("creator", user);
                    o.set("createtime", now);
                }
                o.set("modifier", user == 0L ? null : user);
                o.set("modifytime", now);
            }
            switch (type) {
                case "submit":
                    status(o, "B");
                    break;
                case "unsubmit":
                case "unaudit":
                    status(o, "A");
                    break;
                case "audit":
                    status(o, "C");
                    break;
                case "enable":
                case "disable":
                    if (o.containsProperty("enable")) {
                        o.set("enable", "enable".equals(type) ? "1" : "0");
                    }
                    break;
                default:
                    break;
            }
            if (("save".equals(type) || "submit".equals(type)) && o.containsProperty("billno")
                && (o.getString("billno") == null || o.getString("billno").isEmpty())) {
                o.set("billno", billNo(o.getDataEntityType().getName()));
            }
            if ("delete".equals(type)) {
                Store.delete(o.getDataEntityType().getName(), o.getPkValue());
            } else if (!"donothing".equals(type) && !"new".equals(type) && !"refresh".equals(type)
                && !"close".equals(type)) {
                Store.save(o);
            }
            result.getSuccessPkIds().add(o.getPkValue());
            if (o.containsProperty("billno")) {
                result.getBillNos().put(o.getPkValue(), o.getString("billno"));
            }
        }
    }

    /** The next free bill number of an entity, as its code rule gives it: NAME-0001, NAME-0002, ... */
    private static String billNo(String entity) {
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase() + "-";
        java.util.Set<String> used = new java.util.HashSet<>();
        for (DynamicObject s : Store.snapshots(entity)) {
            used.add(String.valueOf(s.get("billno")));
        }
        int n = used.size() + 1;
        while (used.contains(prefix + String.format("%04d", n))) {
            n++;
        }
        return prefix + String.format("%04d", n);
    }

    private static void status(DynamicObject o, String status) {
        if (o.containsProperty("billstatus")) {
            o.set("billstatus", status);
        } else if (o.containsProperty("status")) {
            o.set("status", status);
        }
    }

    /** The message for the first must-input field left empty, in the object or its entry rows, or null. */
    private static String missingField(DynamicObject o) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    String missing = missingField(row);
                    if (missing != null) {
                        return missing;
                    }
                }
                continue;
            }
            boolean must = p instanceof FieldProp && ((FieldProp) p).isMustInput()
                || p instanceof kd.bos.entity.property.BasedataProp
                && ((kd.bos.entity.property.BasedataProp) p).isMustInput();
            Object v = o.get(p);
            if (must && (v == null || "".equals(v))) {
                return "请填写“" + p.getDisplayName().getLocaleValue() + "”。";
            }
        }
        return null;
    }

    /**
     * The platform refuses an operation that works on data outside the user's data rule on its entity, unless a
     * plug-in set the option's skipCheckDataPermission.
     */
    public static void checkDataRule(String type, OperateOption option, List<DynamicObject> targets,
        OperationResult result) {
        if (targets.isEmpty() || java.util.Arrays.asList("donothing", "new", "refresh", "close").contains(type)
            || "true".equals(option.getVariableValue("skipCheckDataPermission", null))) {
            return;
        }
        String entity = targets.get(0).getDataEntityType().getName();
        kd.bos.orm.query.QFilter rule = kd.bos.servicehelper.permission.PermissionServiceHelper.getDataRule(
            kd.bos.context.RequestContext.get().getCurrUserId(), entity);
        for (DynamicObject o : new ArrayList<>(targets)) {
            if (rule != null && !rule.test(o)) {
                result.setSuccess(false);
                result.getValidateResult().addValidateError("无“" + Metadata.form(entity).getName()
                    + "”的数据权限，请联系管理员。", o.getPkValue());
                targets.remove(o);
            }
        }
    }

    /**
     * The message for the first field that a plug-in made must-input on the form and left empty, or null. Only a
     * field the user can fill counts: shown and enabled, on a form that is not in view status (its own, or the one its
     * plug-ins set on its show parameter).
     */
    private static String missingInput(FormView view) {
        if (view.getStatus() == OperationStatus.VIEW || view.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            return null;
        }
        for (Object c : view.getControls().values()) {
            if (!(c instanceof kd.bos.form.field.FieldEdit) || !((kd.bos.form.field.FieldEdit) c).isMustInput()) {
                continue;
            }
            String k = ((kd.bos.form.field.FieldEdit) c).getKey();
            kd.bos.dataentity.metadata.IDataEntityProperty p = view.getModel().getProperty(k);
            if (p == null || !view.isVisible(k) || !view.isEnabled(k)) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            if (p.getParent() instanceof kd.bos.entity.EntryType) {
                String entry = p.getParent().getName();
                DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
                for (int i = 0; i < rows.size(); i++) {
                    if (view.isVisible(entry) && view.isEnabled(entry) && view.isEnabled(k, i)) {
                        values.add(rows.get(i).get(k));
                    }
                }
            } else {
                values.add(view.getModel().getValue(k));
            }
            for (Object v : values) {
                if (v == null || "".equals(v) || v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty()) {
                    return "请填写“" + p.getDisplayName().getLocaleValue() + "”。";
                }
            }
        }
        return null;
    }

    /** The files uploaded on the form's attachment panels go into the file service under the saved bill; removed ones go. */
    private static void bindAttachments(FormView view) {
        String entity = view.getModel().getDataEntityType().getName();
        for (java.util.Map.Entry<String, String> c : view.getMetadata().getControls().entrySet()) {
            if ("AttachmentPanel".equals(c.getValue())) {
                kd.bos.form.control.AttachmentPanel panel = view.getControl(c.getKey());
                java.util.Map<String, Object> files = new java.util.HashMap<>();
                files.put(c.getKey(), panel.getAttachmentData());
                kd.bos.servicehelper.AttachmentServiceHelper.saveTempAttachments(entity,
                    view.getModel().getPKValue(), entity.split("_")[0], files);
                // the panel's files now carry their lasting download urls
                for (java.util.Map<String, Object> a : panel.getAttachmentData()) {
                    for (java.util.Map<String, Object> s : kd.bos.servicehelper.AttachmentServiceHelper.getAttachments(
                        entity, view.getModel().getPKValue(), c.getKey())) {
                        if (String.valueOf(a.get("uid")).equals(s.get("uid"))) {
                            a.put("url", s.get("url"));
                        }
                    }
                }
                panel.getRemovedData().forEach(a -> kd.bos.servicehelper.AttachmentServiceHelper.remove(entity,
                    view.getModel().getPKValue(), a.get("uid")));
            }
        }
    }

    public static OperateInfo info(String message, Object pk) {
        return new OperateInfo(message, pk);
    }
}
