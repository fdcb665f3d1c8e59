/*
 * Backs the announcement list. For each page, it fetches announcer names in one query, caches them
 * as JSON and puts them into the announcer column as rows are packaged. In lookup mode it hides
 * the selected-list panel and caps selection on OK, counting rows already selected. Input
 * registration and finishing are checked against a selection limit. After inputannounce, the rows
 * that passed open the single or multi registration dialog. That dialog's close callback shows a
 * notification or the operation result, then refreshes the list.
 */
package kd.sihc.soecadm.formplugin.web.announce;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.domain.announce.service.AnnounceDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AnnounceConstants;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

/**
 * 宣布列表界面
 */
public class AnnouncementBaseList extends HRCoreBaseBillList implements AnnounceConstants, ListSelectCountCheck {

    private static final AnnounceDomainService announceDomainService = ServiceFactory.getService(AnnounceDomainService.class);
    /**
     * Page-cache key written by beforePackageData and read by packageData for the same page.
     */
    private static final String CACHE_KEY_ANNOUNCER="announcer";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (showParameter.isLookUp()) {
            this.getView().setVisible(false, "f7selectedlistap");
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection dataList = e.getPageData();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_announce");
        // One query per page covering every row id, instead of one lookup per row.
        String selectProperties="id,innerannouncer.person.name,outerannouncer";
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(selectProperties,
            new QFilter("id","in",
                dataList.stream().map(dy->dy.get("id")).collect(Collectors.toList())).toArray());
        // Maps the id string to the internal announcer's person name when it is non-empty,
        // otherwise to the outerannouncer text. Duplicate ids keep the first value.
        Map<String, String> map = Arrays.stream(dynamicObjects).collect(
            Collectors.toMap(
                dy->dy.getString("id"),
                dy-> HRStringUtils.isEmpty(dy.getString("innerannouncer.person.name")) ?
                    dy.getString("outerannouncer"):dy.getString("innerannouncer.person.name"),
                (V1,V2)->V1));
        // Stored as a JSON string because the page cache holds strings.
        this.getPageCache().put(CACHE_KEY_ANNOUNCER, JSONObject.toJSONString(map));
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // Only the announcer column is overridden; every other column keeps its default
        // formatting.
        if(HRStringUtils.equals(fieldKey, "announcer")){
            String announcer = this.getPageCache().get(CACHE_KEY_ANNOUNCER);
            // With nothing cached, the cell keeps its default display.
            if(HRStringUtils.isEmpty(announcer)){
                return;
            }
            JSONObject jsonObject = JSONObject.parseObject(announcer);
            DynamicObject rowData = e.getRowData();
            // Looked up by the row id as a string, matching the keys written in beforePackageData.
            String announcerName = jsonObject.getString(rowData.getString("id"));
            e.setFormatValue(announcerName);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IListView view = (IListView) this.getView();
        ListShowParameter showParameter = (ListShowParameter) view.getFormShowParameter();
        if (showParameter.isLookUp()) {
            // The OK button is listened to only in lookup mode, which is also when beforeClick
            // applies the cap.
            this.addClickListeners("btnok");
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button button = (Button) evt.getSource();
        IListView view = (IListView) this.getView();
        ListShowParameter showParameter = (ListShowParameter) view.getFormShowParameter();

        //多选限制
        if (showParameter.isLookUp() && HRStringUtils.equals(button.getKey(), "btnok")) {
            // The opener must pass alreadySelectRow as an Integer, since it is unboxed directly.
            int maxSelectNumber = (Integer) showParameter.getCustomParam("alreadySelectRow");
            int size = view.getSelectedRows().size();

            // Checks the earlier picks plus the current selection: 3 already chosen plus 2 now
            // checks 5. If the limit is exceeded, the callback cancels the click, so the lookup
            // stays open.
            this.listSelectCountCheck(view, maxSelectNumber + size, () -> {
                evt.setCancel(true);
            });
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if(HRStringUtils.equals(operate.getOperateKey(),"inputannounce") ||
            HRStringUtils.equals(operate.getOperateKey(),"finishannounce")) {
            // Registration and finishing are both limited here; the check can cancel the operation
            // through args.
            this.listSelectCountCheck(this.getView(), args, this.getSelectedRows());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        //统一替换操作结果中消息里的编码为名称
        if (Objects.nonNull(operationResult)) {
            // Runs for any operation with a result, before the branches below, so every message
            // shown later carries names instead of codes.
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_announce");
        }

        //宣布成功
        if(HRStringUtils.equals(operateKey, "finishannounce")) {
            if (operationResult != null && operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }

        //输入登记校验通过后打开登记页面
        if(HRStringUtils.equals(operateKey, "inputannounce")) {

            // With no passing rows, no dialog opens and the operation's messages are shown as
            // usual.
            if (operationResult == null || CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
                return;
            }

            // Messages are suppressed because the registration dialog now takes over.
            operationResult.setShowMessage(false);
            // Single or multi is chosen by the rows that passed, and only those are passed on.
            int size = operationResult.getSuccessPkIds().size();
            FormShowParameter showParameter = new FormShowParameter();
            // One id is passed as the raw value, and the dialog opens in edit status. Several ids
            // are passed as a JSON array string, for example "[101,102]" for two rows.
            if (size == 1) {
                showParameter.setFormId("soecadm_inputanno_single");
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("id", operationResult.getSuccessPkIds().get(0));
                // 页面关闭的回调，二参是传回的actionId
                CloseCallBack closeCallBack = new CloseCallBack(this, "soecadm_inputanno_single");
                showParameter.setCloseCallBack(closeCallBack);
            } else {
                showParameter.setFormId("soecadm_inputanno_multi");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("id", JSONObject.toJSONString(operationResult.getSuccessPkIds()));
                // 页面关闭的回调，二参是传回的actionId
                CloseCallBack closeCallBack = new CloseCallBack(this, "soecadm_inputanno_multi");
                showParameter.setCloseCallBack(closeCallBack);
            }

            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both dialogs are handled identically.
        if (HRStringUtils.equals(actionId, "soecadm_inputanno_multi") || HRStringUtils.equals(actionId, "soecadm_inputanno_single")) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // A dialog closed without return data leaves the list as it is.
            if (returnData != null) {

                OperationResult operationResult = (OperationResult) returnData.get("operationResult");
                if (operationResult == null) {
                    return;
                }

                //统一替换操作结果中消息里的编码为名称
                OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_announce");

                String operateName = (String) returnData.get("operateName");
                // On success, a notification appears only for input_save or finishannounce. A
                // returned "save" key gets none, but the list is still refreshed.
                if (operationResult.isSuccess()) {
                    String operateKey = (String) returnData.get("operateKey");
                    if (HRStringUtils.equals("input_save", operateKey)) {
                        getView().showSuccessNotification(String.format(ResManager.loadKDString("保存成功。", "AnnouncementBaseList_0", "sihc-soecadm-formplugin", new Object[0]), operateName));
                    }
                    if (HRStringUtils.equals(operateKey, "finishannounce")) {
                        getView().showSuccessNotification(String.format(ResManager.loadKDString("完成宣布。", "AnnouncementBaseList_1", "sihc-soecadm-formplugin", new Object[0]), operateName));
                    }

                    //关闭后刷新列表
                    getView().invokeOperation("refresh");
                } else {
                    // On failure, the result is shown and the list is not refreshed.
                    getView().showOperationResult(operationResult, operateName);
                }
            }
        }
    }
}
