/*
 * List page plugin for discussion-decision bills that adjusts rows before display and controls the
 * "finish" and "inputdiscdeci" operations. Before rows are packaged for the page, it blanks the
 * final decision on rows whose activity status is "0". When the list opens as a lookup, it hides
 * the selected-rows panel and caps the selection when OK is clicked. "finish" first runs a
 * selection-count check and a separate "finishcheck" operation, and cancels only if no row passes.
 * "inputdiscdeci" opens a single or batch entry dialog, and closedCallBack then handles that
 * dialog's returned result by notifying, refreshing or opening the message form.
 */
package kd.sihc.soecadm.formplugin.web.discdeci;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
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
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.common.constants.DiscDeciConstants;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 讨论决定列表
 */
public class DiscDeciBillList extends HRCoreBaseBillList implements ListSelectCountCheck, DiscDeciConstants {


    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        // Changes here act on the row objects of the current page, before they are sent to the
        // list.
        DynamicObjectCollection pageData = event.getPageData();
        // 活动状态为0时，最终决定（finaldecision）的值置空
        for (DynamicObject dynamicObject : pageData) {
            // The property names are read from each row's own entity type, so rows whose type
            // lacks activitystatus are skipped rather than read.
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            List<String> props = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
            // 实体含有活动状态字段时才处理
            boolean hasField = props.contains("activitystatus");
            if (!hasField) {
                continue;
            }
            String activitystatus = dynamicObject.getString("activitystatus");
            if (HRStringUtils.equals("0", activitystatus)) {
                dynamicObject.set("finaldecision", null);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        //查找界面，隐藏已选中
        if (showParameter.isLookUp()) {
            this.getView().setVisible(false, "f7selectedlistap");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        //完成、录入讨论决定时校验选中条数
        if (HRStringUtils.equals(operate.getOperateKey(), "finish")
                || HRStringUtils.equals(operate.getOperateKey(), "inputdiscdeci")) {
            // The count check runs for both keys before the finish-specific check below.
            listSelectCountCheck(getView(), args, getSelectedRows());
        }
        if (HRStringUtils.equals(operate.getOperateKey(), "finish")) {
            //完成前先执行完成校验，全部失败时取消操作
            OperationResult finishcheck = this.getView().invokeOperation("finishcheck");
            if (!finishcheck.isSuccess()) {
                List<Object> successPkIds = finishcheck.getSuccessPkIds();
                if (ObjectUtils.isEmpty(successPkIds)) {
                    this.getView().showOperationResult(finishcheck);
                    args.setCancel(true);
                }
            }
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        IListView view = (IListView) this.getView();
        ListShowParameter showParameter = (ListShowParameter) view.getFormShowParameter();
        // The OK listener is registered only in lookup mode, matching the lookup test in
        // beforeClick.
        if (showParameter.isLookUp()) {
            // 注册弹出页面确定按钮的点击事件
            addClickListeners("btnok");
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Button button = (Button) evt.getSource();
        IListView view = (IListView) this.getView();
        ListShowParameter showParameter = (ListShowParameter) view.getFormShowParameter();
        // 弹出页面上的确定按钮,根据最大可选择条数限制
        if (showParameter.isLookUp() && HRStringUtils.equals(button.getKey(), "btnok")) {
            // The opener must supply alreadySelectRow, the count already picked. The limit check
            // is applied to that count plus the rows now selected, and it cancels the click
            // through the callback. For example, 2 already picked and 3 selected gives 5.
            int maxSelectNumber = (Integer) showParameter.getCustomParam("alreadySelectRow");
            // 当前选中行数量
            int size = view.getSelectedRows().size();
            // 最大可选择条数校验
            listSelectCountCheck(view, maxSelectNumber + size, () -> evt.setCancel(true));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Every operation with a result gets its messages converted, before the per-key handling
        // below.
        if (Objects.nonNull(operationResult)) {
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_discdeci");
        }

        //录入讨论决定：单选打开单条录入页面，多选打开批量录入页面
        if (HRStringUtils.equals(operateKey, "inputdiscdeci")) {
            if (operationResult == null) {
                return;
            }
            if (CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
                return;
            }
            // The default message is suppressed because the entry dialog opened below takes over
            // for the successful rows.
            operationResult.setShowMessage(false);
            FormShowParameter showParameter = new FormShowParameter();
            // The form is chosen by how many rows succeeded, so only rows that passed are passed on.
            if (operationResult.getSuccessPkIds().size() == 1) {
                // 单选的情况
                showParameter.setCustomParam("singe_id", operationResult.getSuccessPkIds().get(0));
                // With a single successful id, the id is passed as a custom parameter to the
                // single-entry form.
                showParameter.setFormId("soecadm_inputdeci_single");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id is the form id, which closedCallBack compares against to recognise
                // this dialog.
                CloseCallBack closeCallBack = new CloseCallBack(this, "soecadm_inputdeci_single");
                showParameter.setCloseCallBack(closeCallBack);
            } else {
                // 多选的情况
                showParameter.setFormId("soecadm_inputdeci_multi");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // With several ids, they are passed to the batch form as one JSON array string.
                showParameter.setCustomParam("multi_id", JSONObject.toJSONString(operationResult.getSuccessPkIds()));
                CloseCallBack closeCallBack = new CloseCallBack(this, "soecadm_inputdeci_multi");
                showParameter.setCloseCallBack(closeCallBack);
            }
            this.getView().showForm(showParameter);
        }
        //完成需要发消息提醒
        if (HRStringUtils.equals(operateKey, "finish")) {
            if (operationResult == null) {
                return;
            }
            // The message form and refresh happen only when at least one bill finished.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                DiscDeciSendMsgCommon.openForm(getView(), successPkIds);
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 获取动作标识
        String actionId = closedCallBackEvent.getActionId();
        // 编辑点击各按钮后回调
        if (HRStringUtils.equals(actionId, "soecadm_inputdeci_single") || HRStringUtils.equals(actionId, "soecadm_inputdeci_multi")) {
            // The dialog is expected to return a map holding operationResult, operateName and
            // operateKey. A dialog closed without data returns early here.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            OperationResult operationResult = (OperationResult) returnData.get("operationResult");
            // 没有操作结果时不处理
            if (operationResult == null) {
                return;
            }
            // The returned messages are converted the same way as in afterDoOperation.
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_discdeci");
            // 获取操作名称和操作标识
            String operateName = (String) returnData.get("operateName");
            String operateKey = (String) returnData.get("operateKey");
            // 操作成功
            if (operationResult.isSuccess()) {
                handleSuccess(operateName, operateKey);
            } else {
                // 操作失败
                this.getView().showOperationResult(operationResult, operateName);
            }
            //完成需要发消息提醒
            if (HRStringUtils.equals("finish", operateKey)) {
                // This check follows both branches, so the message form is opened with whatever
                // success ids the returned result carries.
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                DiscDeciSendMsgCommon.openForm(getView(), successPkIds);
            }
        }
    }

    /**
     * 处理成功提示信息
     *
     * @param operateName 操作名称
     * @param operateKey  操作标识
     */
    private void handleSuccess(String operateName, String operateKey) {

        // Only input_save and finish get a notification text, and operateName is passed to
        // String.format as an argument.
        if (HRStringUtils.equals("input_save", operateKey)) {
            this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("保存成功。",
                            "AnnouncementBaseList_0", "sihc-soecadm-formplugin", new Object[0]), operateName));
        }
        if (HRStringUtils.equals(operateKey, "finish")) {
            this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("讨论决定已完成。",
                            "DiscDeciBillList_0", "sihc-soecadm-formplugin", new Object[0]), operateName));
        }
        // 刷新界面数据
        this.getView().invokeOperation("refresh");
    }


}
