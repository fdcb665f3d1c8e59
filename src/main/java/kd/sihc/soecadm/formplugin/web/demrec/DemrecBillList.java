/*
 * Adjusts the recommendation bill list and reacts to its operations. Before rows are displayed,
 * the conclusion is blanked for drafts. Before an operation, "enter" is passed to the
 * selection-count check and "appremreg_add" opens another bill form in a new tab. After a
 * successful "enter", one selected row opens a single-entry modal and several rows open a
 * multi-entry modal that receives the selected ids and the serialized draft bills. The single
 * modal's close callback reports its returned operation result and refreshes the list.
 */
package kd.sihc.soecadm.formplugin.web.demrec;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.queryservice.demrec.DemrecQueryService;
import kd.sihc.soecadm.common.constants.activity.demrec.DemrecConstants;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

/**
 * 民主推荐列表页
 *
 */
public class DemrecBillList extends HRCoreBaseBillList implements DemrecConstants, ListSelectCountCheck {
    private static final OperateResultNumberConvertName RESULT_CONVERT = new OperateResultNumberConvertName();
    /**
     * Loads the selected bills after "enter"; the one static instance is shared by every list
     * instance.
     */
    private static final DemrecQueryService demrecQueryService = new DemrecQueryService();

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        // Only the rows of the page being packaged are visited. Draft rows, those with
        // activitystatus "0", show an empty conclusion there.
        DynamicObjectCollection pageData = event.getPageData();
        for (DynamicObject dynamicObject : pageData) {
            final String activitystatus = dynamicObject.getString("activitystatus");
            if (HRStringUtils.equals("0", activitystatus)) {
                dynamicObject.set("conclusion", null);
            }
        }
    }

    /**
     * 操作之前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate)args.getSource();
        if (HRStringUtils.equals(operate.getOperateKey(), "enter")) {
            // The "enter" event args and the current selection go to the shared selection-count
            // check from the interface.
            listSelectCountCheck(this.getView(), args, this.getSelectedRows());
        }

        if (HRStringUtils.equals(operate.getOperateKey(), "appremreg_add")) {
            // Opens an empty soecadm_appremreg bill in a main tab, with showFormBy naming this
            // entity as the opener. The "appremreg_add" operation itself is not cancelled here.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("soecadm_appremreg");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("showFormBy", "soecadm_demrec");
            this.getView().showForm(showParameter);
        }

    }

    /**
     * 操作之后事件
     *
     * @param afterDoOperationEventArgs
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // Any operation that returns a result gets its message reworked by the shared converter
        // for this entity.
        if (Objects.nonNull(operationResult)) {
            // 常用：显示成功失败数量
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_demrec");

        }

        if (HRStringUtils.equals(operateKey, "enter")) {
            // 判断操作结果为空或无成功项，则不操作
            if (operationResult == null || CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
                return;
            }
            // 操作提示自定义显示，由录入页面进行提示
            operationResult.setShowMessage(false);

            // 获取勾选数据的主键ID
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // The cast assumes Long primary keys; other key types would throw ClassCastException.
            List<Long> ids =
                selectedRows.stream().map(selectedRow -> (Long)selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());

            // 查询勾选的民主推荐单据
            DynamicObject[] bills = demrecQueryService.getBillsByIds(ids);

            // 处理单条录入的情况
            if (selectedRows.size() == 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("soecadm_demrec_single");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("id", getSelectedRows().get(0).getPrimaryKeyValue());
                CloseCallBack closeCallBack = new CloseCallBack(this, "soecadm_demrec_single");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                // 处理多条录入的情况

                List<DynamicObject> pendingMotionBills =
                    Arrays.stream(bills).filter(demrec -> demrec.getString("activitystatus").equals("0")).collect(Collectors.toList());

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("soecadm_indemrec_mul");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The ids are sent as a JSON array string and the bills as a Base64 serialized
                // list. No close callback is set, so the list does not refresh when this modal
                // closes.
                showParameter.setCustomParam("id", JSONObject.toJSONString(this.getSelectedRows().getPrimaryKeyValues()));
                showParameter.setCustomParam("pendingBills", SerializationUtils.serializeToBase64(pendingMotionBills));
                this.getView().showForm(showParameter);
            }
        }

        // The refresh after complete runs whether the operation succeeded or failed, as long as a
        // result exists.
        if ("complete".equals(operateKey) && operationResult != null) {
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * 弹框回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "soecadm_demrec_single")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // When return data is present, it must hold a non-null "operationResult" and an
                // "operateName", which labels the notice.
                OperationResult operationResult = (OperationResult)returnData.get("operationResult");
                // 显示成功失败数量
                OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_demrec");
                String operateName = (String)returnData.get("operateName");
                if (operationResult.isSuccess()) {
                    // Success shows the operation name followed by "成功。"; failure shows the
                    // framework's result dialog instead.
                    this.getView()
                        .showSuccessNotification(operateName + ResManager.loadKDString("成功。", "DemrecBillList_0",
                            "sihc-soecadm-formplugin", new Object[] {}));
                } else {
                    this.getView().showOperationResult(operationResult, operateName);
                }
                // The list refreshes after either outcome so that status changes made in the modal
                // appear.
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
