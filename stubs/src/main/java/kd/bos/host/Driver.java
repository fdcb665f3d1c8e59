// Stand-in host: the driver that does the platform's part for runs and tests: opens forms as a user would, acts on them, reads what they show.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class Driver {
    private Driver() {
    }

    /**
     * Empties the store, closes every form and takes back every permission; then the store holds what the
     * application ships: a bos_formmeta row per form and the rows of each /data/ENTITY.json.
     */
    public static void reset() {
        Store.clear();
        Forms.clear();
        kd.bos.servicehelper.permission.PermissionServiceHelper.clear();
        kd.bos.servicehelper.workflow.MessageCenterServiceHelper.clear();
        Map<String, DynamicObject> forms = new java.util.HashMap<>();
        for (String id : Metadata.all()) {
            DynamicObject form = Store.newObject("bos_formmeta");
            form.set("id", kd.bos.id.ID.genLongId());
            form.set("number", id);
            form.set("name", Metadata.form(id).getName());
            String model = Metadata.form(id).getModel();
            form.set("modeltype", "bill".equals(model) ? "BillFormModel" : "base".equals(model) ? "BaseFormModel"
                : "DynamicFormModel");
            forms.put(id, form);
        }
        for (DynamicObject form : forms.values()) {
            form.set("parentid", forms.get(Metadata.form(form.getString("number")).getParent()));
            Store.save(form);
        }
        for (String entity : Metadata.names("/data")) {
            for (Object row : com.alibaba.fastjson.JSON.parseArray(Metadata.text("/data/" + entity + ".json"))) {
                Store.save(fill(Store.newObject(entity), (com.alibaba.fastjson.JSONObject) row));
            }
        }
    }

    /** Sets the values of a data file's row: entries are arrays of rows, basedata their ids. */
    private static DynamicObject fill(DynamicObject o, com.alibaba.fastjson.JSONObject values) {
        for (String key : values.keySet()) {
            Object v = values.get(key);
            if (o.getDataEntityType().getProperty(key) instanceof kd.bos.entity.property.EntryProp) {
                for (Object row : (List<?>) v) {
                    fill(o.getDynamicObjectCollection(key).addNew(), (com.alibaba.fastjson.JSONObject) row);
                }
            } else {
                o.set(key, v instanceof List ? ((List<?>) v).toArray() : v);
            }
        }
        return o;
    }

    /** Saves a new object of an entity with the given values, as seed data. */
    public static DynamicObject seed(String entity, Map<String, Object> values) {
        DynamicObject o = Store.newObject(entity);
        values.forEach(o::set);
        Store.save(o);
        return o;
    }

    /** Opens a form from a show parameter, as a user would; null when a plug-in refused. */
    public static FormView open(FormShowParameter parameter) {
        return Forms.open(parameter, null);
    }

    /** Opens a form of the given id, new. */
    public static FormView open(String formId) {
        BillShowParameter p = showParameter(formId);
        p.setFormId(formId);
        p.setStatus(OperationStatus.ADDNEW);
        return open(p);
    }

    /** Basedata opens with a BaseShowParameter, other forms with a BillShowParameter, as the platform opens them. */
    private static BillShowParameter showParameter(String formId) {
        return "base".equals(Metadata.form(formId).getModel()) ? new kd.bos.base.BaseShowParameter()
            : new BillShowParameter();
    }

    /** Opens a stored bill or basedata by primary key for editing. */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter p = showParameter(formId);
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        return open(p);
    }

    /** Opens the list of an entity. */
    public static ListView openList(String entityId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityId);
        return (ListView) open(p);
    }

    public static void setValue(FormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    public static void setValue(FormView view, String key, Object value, int row) {
        focus(view, key, row);
        view.getModel().setValue(key, value, row);
    }

    /** A user working in a cell of an entry row makes that row the entry's current row. */
    private static void focus(FormView view, String key, int row) {
        IDataEntityProperty p = view.getModel().getProperty(key);
        if (row >= 0 && p != null && p.getParent() != null && p.getParent() != view.getModel().getDataEntityType()) {
            view.getModel().setEntryCurrentRowIndex(p.getParent().getName(), row);
        }
    }

    /** A click on a button or other control. */
    public static void click(FormView view, String key) {
        ((Control) view.getControl(key)).click();
    }

    /** A click on a toolbar item: item events, then the operation the item runs, if any. */
    public static OperationResult itemClick(FormView view, String toolbarKey, String itemKey) {
        String op = view.getMetadata().getItems().get(itemKey);
        if (op == null && view.getMetadata().getOperations().containsKey(itemKey)) {
            op = itemKey;
        }
        boolean go = ((Control) view.getControl(toolbarKey)).itemClick(itemKey, op == null ? "" : op);
        return go && op != null ? view.invokeOperation(op) : null;
    }

    public static OperationResult operate(FormView view, String operationKey) {
        return view.invokeOperation(operationKey);
    }

    /** Selects rows of a list by primary key. */
    public static void select(ListView list, Object... pks) {
        list.select(pks);
    }

    public static void selectEntryRows(FormView view, String entryKey, int... rows) {
        ((EntryGrid) view.getControl(entryKey)).selectRows(rows);
    }

    /**
     * Picks basedata in an F7 field: the field's listeners see the picker open (and may filter or cancel it); the
     * picked objects must pass the picker's filters. Returns false when nothing was set.
     */
    public static boolean pickF7(FormView view, String fieldKey, int row, Object... pks) {
        IDataEntityProperty p = view.getModel().getProperty(fieldKey);
        String target = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
            : ((BasedataProp) p).getBaseEntityId();
        ListShowParameter picker = new ListShowParameter();
        picker.setBillFormId(target);
        picker.setLookUp(true);
        picker.setMultiSelect(p instanceof MulBasedataProp);
        focus(view, fieldKey, row);
        BasedataEdit edit = view.getControl(fieldKey);
        if (edit.beforeF7Select(picker, row) == null) {
            return false;
        }
        List<QFilter> filters = new ArrayList<>(picker.getListFilterParameter().getQFilters());
        if (picker.getListFilterParameter().getFilter() != null) {
            filters.add(picker.getListFilterParameter().getFilter());
        }
        for (Object pk : pks) {
            List<QFilter> one = new ArrayList<>(filters);
            one.add(new QFilter("id", "=", pk));
            if (Query.match(target, one.toArray(new QFilter[0])).isEmpty()) {
                return false;
            }
        }
        Object value = p instanceof MulBasedataProp ? pks : pks.length == 0 ? null : pks[0];
        if (row < 0) {
            view.getModel().setValue(fieldKey, value);
        } else {
            view.getModel().setValue(fieldKey, value, row);
        }
        return true;
    }

    /** A custom control of the form sends an event (e.g. a node of a chart was clicked). */
    public static void customEvent(FormView view, String key, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(view.getControl(key), key,
            eventName, eventArgs);
        for (IFormPlugin p : Forms.plugins(view)) {
            if (p instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) p).customEvent(e);
            }
        }
    }

    /** Answers the last confirm box of a form that has a listener. */
    public static void answer(FormView view, MessageBoxResult result) {
        FormView.Shown confirm = null;
        for (FormView.Shown s : view.getMessages()) {
            if ("confirm".equals(s.kind) && s.listener != null) {
                confirm = s;
            }
        }
        if (confirm == null) {
            throw new IllegalStateException("No confirm box is waiting on " + view.getEntityId());
        }
        view.getMessages().remove(confirm);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, confirm.listener.getCallBackId(), result);
        IFormPlugin target = confirm.listener.getClassName() == null ? null
            : view.plugin(confirm.listener.getClassName());
        for (IFormPlugin p : target == null ? Forms.plugins(view) : java.util.Collections.singletonList(target)) {
            p.confirmCallBack(e);
        }
    }

    /** The form a plug-in showed last from this form. */
    public static FormView lastShown(FormView view) {
        List<FormView> shown = view.getShownForms();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** A dialog returns data to its parent and closes. */
    public static void closeDialog(FormView dialog, Object returnData) {
        if (returnData != null) {
            dialog.returnDataToParent(returnData);
        }
        dialog.close();
    }

    /** What the form showed, as "kind: text" lines. */
    public static List<String> messages(FormView view) {
        List<String> out = new ArrayList<>();
        for (FormView.Shown s : view.getMessages()) {
            out.add(s.toString());
        }
        return out;
    }

    public static String lastMessage(FormView view) {
        List<String> all = messages(view);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
