/*
 * Decides whether a motion bill form opens and stays editable from the stored bill's
 * activitystatus, read through MotionDomainService. Before opening, it looks up the bill by the
 * shown pk, chooses view or edit status and sets the caption from the bill's fullname. Before save
 * or save_complete it rereads the bill and, once the status is no longer "0", switches the form to
 * view and refreshes it. After a successful save_complete it also drops to view and refreshes.
 */
package kd.sihc.soecadm.formplugin.web.motion;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soecadm.business.domain.motion.service.MotionDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * 动议登记-form
 */
public class MotionBillPlugin extends AbstractFormPlugin {
    /**
     * One service instance is fetched when the class loads and shared by every form instance for
     * reading bills by id.
     */
    private static final MotionDomainService motionDomainService = (MotionDomainService) ServiceFactory
            .getService(MotionDomainService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        //状态辨识
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter)args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        // When no bill is found for this pk, the status and caption are left as the show parameter
        // already had them.
        DynamicObject motionBill = motionDomainService.getMotionBillById((Long)pkId);
        if(motionBill != null) {
            String activityStatus = motionBill.getString("activitystatus");
            // Any activitystatus other than "0" opens the bill read-only and, unless "openfromrec"
            // is given, releases the "modify" lock on soecadm_motion for this pk.
            if(!"0".equals(activityStatus)) {
                formShowParameter.setStatus(OperationStatus.VIEW);
                if (formShowParameter.getCustomParam("openfromrec") == null) {
                    MutexHelper.release("soecadm_motion","modify",pkId.toString());
                }
            }
            // This runs after the status check, so "openfromrec" restores EDIT even for non-"0"
            // bills, whose lock is therefore not released above.
            if (formShowParameter.getCustomParam("openfromrec") != null) {
                formShowParameter.setStatus(OperationStatus.EDIT);
            }
            //设置单据标题
            formShowParameter.setCaption(ResManager.loadKDString("动议-%s","MotionListPlugin_3",
                    "sihc-soecadm-formplugin",motionBill.getString("fullname")));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 获取操作动作标识
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The bill is reread by the form's id, so the check uses the stored activitystatus and not
        // unsaved values in the model.
        Long id = (Long)getModel().getValue("id");
        DynamicObject motionBill = motionDomainService.getMotionBillById(id);
        // With no stored bill for this id, no status check is made and the operation runs
        // unchanged.
        if(motionBill == null) {
            return ;
        }
        String activityStatus = motionBill.getString("activitystatus");
        // Example: activitystatus "1" with operateKey "save" switches the form to VIEW and
        // refreshes it. The operation is not cancelled here, because args.setCancel is never
        // called.
        if(("save".equals(operateKey) || "save_complete".equals(operateKey)) && !"0".equals(activityStatus)) {
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A successful save_complete ends editing, so the form drops to view mode.
        if("save_complete".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            getView().invokeOperation("refresh");
        }
    }
}
