/*
 * List plugin for investigation solutions. Before each operation it checks how many rows are
 * selected. After donothing_enter succeeds for at least one row, and the call does not carry
 * op_is_pop, it hides the default message, opens a modal completion form for the successful ids
 * and clears the failed rows. Completion forms forward their operation back here with op_is_pop
 * set, so that path does not reopen the form. Save and complete refresh the list, and
 * beforeShowBill opens bills whose activity status is not "0" in view mode.
 */
package kd.sihc.soecadm.formplugin.web.investiprogramme;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.queryservice.InvestigationSolutionQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

/**
 * @description 考察方案单据列表插件
 */
public class InvestigationSolutionBillList extends HRCoreBaseBillList implements ListSelectCountCheck {
    private static final InvestigationSolutionQueryService invSolutionQueryService =
            ServiceFactory.getService(InvestigationSolutionQueryService.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        args.getSource();
        listSelectCountCheck(this.getView(), args, getSelectedRows());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperateResultNumberConvertName.processOperateInfoMessage(afterDoOperationEventArgs, "soecadm_invsolution");
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        AbstractOperate absOperate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        OperateOption option = absOperate.getOption();
        // All three conditions must hold; an enter call coming from a pop-up, or one with no
        // successful ids, skips the completion form.
        if ("donothing_enter".equals(operateKey) && !option.containsVariable("op_is_pop") &&
                !operationResult.getSuccessPkIds().isEmpty()) {
            // The default operation message is suppressed and the completion form is shown
            // instead.
            operationResult.setShowMessage(false);
            showFinishForm(operationResult);
            clearFailRow(getView(), getSelectedRows(), operationResult);
        }
        if ("donothing_complete".equals(operateKey) || "donothing_save".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    private void showFinishForm(OperationResult operationResult) {
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Each primary key is cast to Long, so a key of any other type throws ClassCastException.
        List<Long> successLongPkIds = successPkIds.stream().map(pk -> (Long) pk).collect(Collectors.toList());
        // One successful id opens the single completion form; two or more, for example three ids,
        // open soecadm_completeinv_mul.
        String entityNum = successPkIds.size() == 1 ? "soecadm_finishinvsolution" : "soecadm_completeinv_mul";
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(entityNum);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("successPkIds", successLongPkIds);
        // hasValidError is set to "1" when any row produced error or validation info, so the
        // pop-up receives that signal even though some rows succeeded.
        if (!operationResult.getAllErrorOrValidateInfo().isEmpty()) {
            showParameter.setCustomParam("hasValidError", "1");
        }
        // The close callback is registered under the key "soecadm_finishinvsolution" for both form
        // variants.
        showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_finishinvsolution"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The primary key is unboxed to long, so a null key would throw here.
        long pkId = (long) e.getParameter().getPkId();
        DynamicObject invSolution = invSolutionQueryService.getInvSolutionByOriginal(pkId);
        if (invSolution != null) {
            BillShowParameter parameter = e.getParameter();
            // Same rule as the edit form: only activity status "0" opens editable.
            if (!"0".equals(invSolution.getString("activitystatus"))) {
                parameter.setStatus(OperationStatus.VIEW);
            }
        }
    }
}
