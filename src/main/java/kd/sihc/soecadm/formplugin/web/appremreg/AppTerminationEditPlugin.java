/*
 * Runs the same termination flow from a single record's form rather than from a list. After
 * "appremtermination" succeeds, a modal soecadm_termination form opens with a close callback. When
 * the modal returns data, the record is reloaded by this form's own "id" value, given the returned
 * explanation and passed to the "doappremtermination" operation on soecadm_appremreg. The flow
 * ends with either a success notice and a refresh or the failure result.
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

public class AppTerminationEditPlugin extends AbstractFormPlugin {
    private static final AppRemRegQueryService QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("appremtermination", operateKey) && args.getOperationResult().isSuccess()) {

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("soecadm_termination");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // No id is passed to the modal, because the callback takes the id from this form's
            // model rather than from the returned map.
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
            // Closing the modal without returned data ends the flow with no operation.
            if (returnData == null) {
                return;
            }
            // The model's "id" value is cast to Long and used to reload the record through the
            // query service before the explanation is set on it.
            DynamicObject positionChange = QUERY_SERVICE.getAppRemReg((Long) this.getModel().getValue("id"));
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
                // The refresh reloads this form after the operation succeeds.
                this.getView().invokeOperation("refresh");
            } else {
                this.getView().showOperationResult(result);
            }
        }
    }
}
