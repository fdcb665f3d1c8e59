/*
 * Edit form that adjusts an evaluation task's end date, opened under a parent form whose custom
 * param "taskid" names the task. On new data it loads the evaluation bill for that task and copies
 * its start and planned end dates into the model. On "btn_enter" it first requires the parent's
 * "perm_adjenddate" operation to succeed and the task status to be "2". After the operation it
 * passes the bill and this view to the application service's adjEndDate.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;
import kd.sihc.soecadm.business.application.service.demeval.impl.DemEvalApplicationServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;
import kd.sihc.soecadm.business.util.OperateUtils;

/**
 * @description: 调整结束日期插件
 */
public class DemEvalTaskAdjEndDatePlugin extends HRCoreBaseBillEdit {


    private static final IDemEvalQueryService demEvalQueryService = new DemEvalQueryServiceImpl();

    private static final IDemEvalApplicationService demEvalApplicationService = new DemEvalApplicationServiceImpl();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The task id comes from the parent view's params, not this form's, and is cast to Long.
        Long evalTaskId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("taskid");
        DynamicObject demEval = demEvalQueryService.getDemEvalByEvalTaskId(evalTaskId);
        this.getModel().setValue("startdate", demEval.getDate("startdate"));
        this.getModel().setValue("planenddate", demEval.getDate("planenddate"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("btn_enter".equals(operate.getOperateKey())) {
            // A false result from the parent operation cancels before any bill is loaded.
            if (!OperateUtils.invokeParentOperate(this.getView(), "perm_adjenddate")) {
                args.setCancel(true);
                return;
            }
            Long evalTaskId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("taskid");
            DynamicObject demEval = demEvalQueryService.getDemEvalByEvalTaskId(evalTaskId);
            // Any status other than "2" shows a tip and cancels the operation.
            if (!"2".equals(demEval.getString("evaltaskstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅进行中的测评任务允许调整结束日期。",
                        "DemEvalTaskAdjEndDatePlugin_0", "sihc-soecadm-business",
                        new Object[]{operate.getOperateName()}));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("btn_enter".equals(args.getOperateKey())) {
            Long evalTaskId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("taskid");
            // The bill is reloaded here because beforeDoOperation keeps no field holding it.
            DynamicObject demEval = demEvalQueryService.getDemEvalByEvalTaskId(evalTaskId);
            demEvalApplicationService.adjEndDate(demEval,getView());
        }
    }
}
