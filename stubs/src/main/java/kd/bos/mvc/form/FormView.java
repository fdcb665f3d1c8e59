// Stand-in for the platform class kd.bos.mvc.form.FormView: an open form; runs its plug-ins and records what the user sees.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Forms;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView, AbstractFormDataModel.ChangeListener {
    /** A message shown to the user: kind (tip, error, success, message, confirm) and text. */
    public static class Shown {
        public final String kind;
        public final String text;
        public final ConfirmCallBackListener listener;

        public Shown(String kind, String text, ConfirmCallBackListener listener) {
            this.kind = kind;
            this.text = text;
            this.listener = listener;
        }

        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    protected final FormShowParameter parameter;
    protected final Metadata metadata;
    protected FormView parent;
    protected AbstractFormDataModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new HashMap<>();
    protected final IPageCache pageCache = new PageCache();
    protected OperationStatus status;
    protected String title;
    protected final Map<String, Boolean> visible = new HashMap<>();
    protected final Map<String, Boolean> enable = new HashMap<>();
    protected final List<Shown> messages = new ArrayList<>();
    protected final List<FormView> shownForms = new ArrayList<>();
    protected final List<String> downloads = new ArrayList<>();
    protected final List<OperationResult> operationResults = new ArrayList<>();
    protected Object returnData;
    protected boolean closed;

    public FormView(FormShowParameter parameter, Metadata metadata) {
        this.parameter = parameter;
        this.metadata = metadata;
        this.status = parameter.getStatus();
        this.title = parameter.getCaption();
    }

    public void setParent(FormView parent) {
        this.parent = parent;
    }

    public void setModel(AbstractFormDataModel model) {
        this.model = model;
        model.setChangeListener(this);
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return metadata.getId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * Only the page cache is handed out here, and any other service type gives null, whereas the
     * platform's view can serve other service types too.
     */
    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(pageCache) ? type.cast(pageCache) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
            com.alibaba.fastjson.JSONObject panels = metadata.getRaw().getJSONObject("panels");
            if (c instanceof kd.bos.form.container.Container && panels != null && panels.containsKey(key)) {
                // a panel's child controls, as the metadata's "panels": {panel: [control keys]} lists them
                java.util.List<Control> items = new ArrayList<>();
                for (String child : panels.getJSONArray(key).toJavaList(String.class)) {
                    items.add(getControl(child));
                }
                ((kd.bos.form.container.Container) c).addControls(items);
            }
        }
        return (T) c;
    }

    /** The controls the form has given out so far, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    protected Control createControl(String key) {
        String cls = metadata.getControls().get(key);
        if (cls != null) {
            for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
                "kd.bos.list.", "kd.bos.form.", ""}) {
                try {
                    return (Control) Class.forName(pkg + cls).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    // try the next package
                }
            }
            throw new IllegalStateException("No control class " + cls + " for " + key);
        }
        IDataEntityProperty p = model == null ? null : model.getDataEntityType().findProperty(key);
        if (p instanceof EntryProp) {
            return new kd.bos.form.control.EntryGrid();
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return new kd.bos.form.field.BasedataEdit();
        }
        if (p instanceof ComboProp) {
            return new kd.bos.form.field.ComboEdit();
        }
        if (p instanceof DateProp) {
            return new kd.bos.form.field.DateEdit();
        }
        if (p != null) {
            return new kd.bos.form.field.FieldEdit();
        }
        // a key the form does not hold has no control
        return null;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Forms.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Forms.view(pageId);
    }

    @Override
    public IFormView getMainView() {
        FormView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    public void showForm(FormShowParameter p) {
        FormView child = Forms.open(p, this);
        if (child != null) {
            shownForms.add(child);
        }
    }

    @Override
    public void close() {
        Forms.close(this);
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        return Operations.invoke(this, operationKey, option);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enable.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enable.put(k + "#" + row, value);
        }
    }

    /** Whether a control is shown: true unless a plug-in hid it. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enable.get(key));
    }

    public boolean isEnabled(String key, int row) {
        Boolean cell = enable.get(key + "#" + row);
        return cell == null ? isEnabled(key) : cell;
    }

    /**
     * This does nothing in this stub, unlike the platform's view, which pushes the model's values
     * to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title.getLocaleValue();
    }

    public String getTitle() {
        return title != null ? title : parameter.getCaption();
    }

    /**
     * Messages are only recorded in the messages list for reading later, whereas the platform's
     * view shows them on the client.
     */
    private void show(String kind, String text) {
        messages.add(new Shown(kind, text, null));
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    /**
     * The delay is ignored here, while the platform uses it for how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        show("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        show("success", message);
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        show("message", detail == null ? message : message + " " + detail);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        if (result == null || !result.isShowMessage()) {
            return;
        }
        if (result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty()) {
            show("success", result.getMessage() != null ? result.getMessage()
                : (operateName == null ? "" : operateName) + "成功");
        } else {
            StringBuilder sb = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                sb.append(sb.length() == 0 ? "" : "\n").append(info.getMessage());
            }
            show("error", sb.toString());
        }
    }

    /**
     * Confirm boxes are recorded, with their listener when one is given, but are never answered,
     * so no callback runs, whereas the platform shows the box and calls the listener when the user
     * clicks.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        messages.add(new Shown("confirm", message, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(new Shown("confirm", message, listener));
    }

    /**
     * The confirm type is dropped here, as are the button names and detail text in the overloads
     * below.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * The URL is only recorded, whereas the platform's view makes the client download it.
     */
    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        downloads.add(String.valueOf(attachment.get("url")));
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
    }

    @Override
    public void activate() {
    }

    @Override
    public void showFieldTip(kd.bos.form.field.FieldTip fieldTip) {
        show("fieldtip", fieldTip.getFieldKey() + ": " + fieldTip.getTip());
    }

    public List<Shown> getMessages() {
        return messages;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public List<OperationResult> getOperationResults() {
        return operationResults;
    }

    // model events, passed on to the plug-ins

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforePropertyChanged(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.propertyChanged(e);
        }
    }

    @Override
    public void entryRowAdded(String entryKey, int[] rows) {
    }

    @Override
    public void entryRowDeleted(String entryKey, int[] rows) {
    }

    /** The plug-in of this form with the given class name, or null. */
    public IFormPlugin plugin(String className) {
        for (IFormPlugin p : plugins) {
            if (p.getClass().getName().equals(className)) {
                return p;
            }
        }
        return null;
    }
}
