/*
 * Edit form for an investigation solution. preOpenForm looks up the solution via
 * getInvSolutionByOriginal with the opened primary key, titles the form with its fullname, and
 * forces view status unless activitystatus is "0". beforeBindData sets up the investigation method
 * option controls and, outside view status, marks a fixed set of fields as business-changed.
 * Before every operation the option selections are written back into the data entity, and a
 * successful donothing_complete switches the form to view and refreshes it.
 */
package kd.sihc.soecadm.formplugin.web.investiprogramme;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.queryservice.InvestigationSolutionQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.utils.FormBizChangeUtils;

/**
 * @description 考察方案编辑界面插件
 */
public class InvestigationSolutionBillEdit extends HRCoreBaseBillEdit implements InvestigationSolutionFormCommon {
    private static final InvestigationSolutionQueryService invSolutionQueryService =
            ServiceFactory.getService(InvestigationSolutionQueryService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter parameter = (BillShowParameter) e.getFormShowParameter();
        DynamicObject invSolution = invSolutionQueryService.getInvSolutionByOriginal((Long) parameter.getPkId());
        if (invSolution != null) {
            // 设置单据标题
            String fullName = invSolution.getString("fullname");
            String caption = String.format(ResManager.loadKDString("考察方案-%s", "InvestigationSolutionBillList_0", "sihc-soecadm-formplugin", new Object[0]), fullName);
            parameter.setCaption(caption);
            // "0" is the only activity status that leaves the form editable; any other value,
            // including null, opens it read-only.
            if (!"0".equals(invSolution.getString("activitystatus"))) {
                parameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setInvMethodOptionSelect(this.getView(), this.getModel().getDataEntity());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Fields are marked business-changed only when the form can be edited.
        if (formShowParameter.getStatus() != OperationStatus.VIEW) {
            FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(), new String[]{"verify", "solopinion",
                    "invconver", "demappr", "arcver", "comver", "repver",
                    "solver",});
        }
        setInvMethodOptSelect(this.getView(),this.getModel().getDataEntity().getLong("id"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        // The option control selections are copied into the entity before every operation, so the
        // operation sees the current choices.
        setInvMethodOptionValue(dataEntity);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("donothing_complete".equals(operateKey)) {
            boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (success) {
                // The status is set before refresh, so the reloaded bill comes back read-only.
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
