// Stand-in for the platform interface kd.bos.form.IFormView: an open form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The calls a plug-in makes on an open form; this stub declares only some of the methods of the
 * platform's IFormView, which has many more, such as showLoading.
 */
public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    /** A service of the page by its interface (IPageCache). */
    <T> T getService(Class<T> type);

    <T extends kd.bos.form.control.Control> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    Object getReturnData();

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    void setFormTitle(LocaleString title);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String operateName);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void sendFormAction(IFormView view);

    void download(String url);

    void previewAttachment(Map<String, Object> attachment);

    void cacheFormShowParameter();

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void activate();

    void showFieldTip(kd.bos.form.field.FieldTip fieldTip);
}
