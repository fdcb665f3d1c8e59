// Stand-in host: opens forms from show parameters with their registered plug-ins, in the platform's order, and closes them.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Forms {
    private static final Map<String, FormView> VIEWS = new HashMap<>();

    private Forms() {
    }

    public static synchronized void clear() {
        VIEWS.clear();
    }

    public static synchronized FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /**
     * Opens a form as the platform does: plug-ins created and initialized, preOpenForm (which may stop it; the
     * message then goes to the parent), registerListener, new or loaded data, beforeBindData, afterBindData.
     * Returns null when a plug-in stopped the opening.
     */
    public static FormView open(FormShowParameter p, FormView parent) {
        boolean list = p instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        Metadata meta = Metadata.form(formId);
        if (p.getPageId() == null) {
            p.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getEntityId());
        }
        FormView view = list ? new ListView((ListShowParameter) p, meta)
            : "bill".equals(meta.getModel()) ? new kd.bos.mvc.bill.BillView(p, meta) : new FormView(p, meta);
        view.setParent(parent);
        view.setModel("bill".equals(meta.getModel()) ? new kd.bos.mvc.bill.BillModel(meta.getType())
            : new FormDataModel(meta.getType()));
        for (String cls : list ? meta.getListPlugins() : meta.getPlugins()) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + cls + " of form " + formId, e);
            }
        }
        for (IFormPlugin plugin : plugins(view)) {
            plugin.initialize();
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, p);
        for (IFormPlugin plugin : plugins(view)) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            if (parent != null && pre.getCancelMessage() != null) {
                parent.showErrorNotification(pre.getCancelMessage());
            }
            return null;
        }
        // the status and caption that preOpenForm set on the show parameter take effect
        view.setStatus(p.getStatus());
        if (p.getCaption() != null) {
            view.setFormTitle(new kd.bos.dataentity.entity.LocaleString(p.getCaption()));
        }
        synchronized (Forms.class) {
            VIEWS.put(p.getPageId(), view);
        }
        EventObject e = new EventObject(view);
        for (IFormPlugin plugin : plugins(view)) {
            plugin.registerListener(e);
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (!list && pk != null && !Store.emptyPk(pk) && meta.isStored()) {
            view.getModel().load(pk);
            if (p.getStatus() == OperationStatus.ADDNEW) {
                view.setStatus(OperationStatus.EDIT);
            }
            for (IFormPlugin plugin : plugins(view)) {
                plugin.afterLoadData(e);
            }
        } else {
            view.getModel().beginInit();
            view.getModel().createNewData();
            view.getModel().endInit();
            // lists too: a list form has its own new data, and its plug-ins hear of it
            for (IFormPlugin plugin : plugins(view)) {
                plugin.afterCreateNewData(new EventObject(view.getModel()));
            }
        }
        for (IFormPlugin plugin : plugins(view)) {
            plugin.beforeBindData(e);
        }
        for (IFormPlugin plugin : plugins(view)) {
            plugin.afterBindData(e);
        }
        if (list) {
            ((ListView) view).initList();
        }
        view.getModel().setDataChanged(false);
        return view;
    }

    static List<IFormPlugin> plugins(FormView view) {
        return new ArrayList<>(view.getPlugins());
    }

    /** Closes a form unless a plug-in cancels; the parent's plug-in named in the CloseCallBack hears of it. */
    public static void close(FormView view) {
        if (view.isClosed()) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        for (IFormPlugin plugin : plugins(view)) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        view.setClosed(true);
        synchronized (Forms.class) {
            VIEWS.remove(view.getPageId());
        }
        CloseCallBack cb = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (cb != null && parent != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), view.getReturnData());
            IFormPlugin target = parent.plugin(cb.getClassName());
            for (IFormPlugin plugin : target == null ? plugins(parent) : java.util.Collections.singletonList(target)) {
                plugin.closedCallBack(e);
            }
        }
    }
}
