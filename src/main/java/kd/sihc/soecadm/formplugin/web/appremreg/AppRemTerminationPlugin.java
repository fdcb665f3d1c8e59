/*
 * Drives the termination of an appointment and removal register record from a list in three steps.
 * Before the "appremtermination" operation runs, a selection of more than one row is rejected.
 * After the operation succeeds, a modal soecadm_termination form opens with the focused row's id,
 * and its close callback, tagged with the same action id, reads back an id and an explanation. The
 * callback then runs "doappremtermination" on the reloaded record and either refreshes the list or
 * shows the failure.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

public class AppRemTerminationPlugin extends HRCoreBaseList implements AppRemRegConstants {

    /**
     * A shared lookup used to reload the record when the modal closes.
     */
    private static final AppRemRegQueryService QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Cancelling here keeps the operation and the follow-up modal from running for several
        // rows; the operation name fills the %s in the message.
        if (HRStringUtils.equals("appremtermination", operateKey) && args.getListSelectedData().size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("只能选择一条数据%s。", "AppRemTerminationPlugin_0", "sihc-soecadm-formplugin",
                new Object[] { formOperate.getOperateName() }));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("appremtermination", operateKey) && args.getOperationResult().isSuccess()) {

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("soecadm_termination");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The record id goes to the modal as custom param "id"; the callback later reads the
            // id from the returned map, not from the list.
            showParameter.setCustomParam("id", getFocusRowPkId());
            showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_termination"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "soecadm_termination")) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // A null return means the modal closed without data, and nothing is terminated.
            if (returnData == null) {
                return;
            }
            DynamicObject positionChange = QUERY_SERVICE.getAppRemReg((Long) returnData.get("id"));
            // The explanation is read from the "plain" key of the returned map.
            positionChange.set("terminationexplain", returnData.get("plain"));
            DynamicObjectCollection entryEntity = positionChange.getDynamicObjectCollection("authorityentry");
            OperateOption operateOption = OperateOption.create();
            // 没有授权组织时跳过数据权限校验
            if (entryEntity == null || entryEntity.size() == 0 || entryEntity.get(0).get("authorg") == null) {
                operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            }
            OperationResult result = OperationServiceHelper.executeOperate("doappremtermination", "soecadm_appremreg",
                new DynamicObject[] {positionChange},
                operateOption);
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("终止成功。", "AppRemTerminationPlugin_1",
                    "sihc-soecadm-formplugin", new Object[0]));
                // Refreshing reloads the list so the terminated record shows its new state.
                this.getView().invokeOperation("refresh");
            } else {
                this.getView().showOperationResult(result);
            }
        }
    }
}
