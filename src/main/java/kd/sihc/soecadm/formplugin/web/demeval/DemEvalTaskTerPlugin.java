/*
 * Handles the confirm button "btn_enter" of the task-termination dialog, reading the task id from
 * the parent view's "taskid" parameter rather than from its own. Before the operation it first
 * asks the parent to run "perm_tereval" as a permission check, then requires task status "2";
 * either failure cancels. After the operation it re-reads the task and passes it to terDemEval
 * together with this view.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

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
 * soecadm
 * 测评任务终止插件
 */
public class DemEvalTaskTerPlugin extends HRCoreBaseBillEdit {

    private static final IDemEvalQueryService demEvalQueryService =
        new DemEvalQueryServiceImpl();

    private static final IDemEvalApplicationService demEvalApplicationService =
        new DemEvalApplicationServiceImpl();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("btn_enter".equals(operate.getOperateKey())) {
            //检验操作权限
            if (!OperateUtils.invokeParentOperate(this.getView(),
                "perm_tereval")) {
                args.setCancel(true);
                return;
            }
            //检查测评任务状态
            Long evalTaskId = (Long) this.getView().getParentView()
                .getFormShowParameter().getCustomParam("taskid");
            DynamicObject demEval = demEvalQueryService.getDemEvalByEvalTaskId(evalTaskId);
            // The status is read fresh because it may have changed while the dialog was open.
            if (!"2".equals(demEval.getString("evaltaskstatus"))) {
                getView().showTipNotification(
                    ResManager.loadKDString("仅进行中的测评任务允许终止民主测评。",
                        "DemEvalTaskTerPlugin_0",
                        "sihc-soecadm-business",operate.getOperateName()));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("btn_enter".equals(args.getOperateKey())) {
            // The task is queried again instead of reusing the one read in beforeDoOperation,
            // because each hook runs separately.
            Long evalTaskId = (Long) this.getView().getParentView()
                .getFormShowParameter().getCustomParam("taskid");
            DynamicObject demEval = demEvalQueryService.getDemEvalByEvalTaskId(evalTaskId);
            demEvalApplicationService.terDemEval(demEval, getView());
        }
    }
}
