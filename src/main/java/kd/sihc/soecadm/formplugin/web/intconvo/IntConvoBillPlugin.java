/*
 * Single integrity talk bill form. On open it shows the bill read-only unless its activity status
 * is "0", or it opens in edit mode when "openfromrec" is passed. On save or "save_complete" it
 * rechecks the stored status, and it switches the form to view mode and refreshes once a
 * "save_complete" succeeds.
 */
package kd.sihc.soecadm.formplugin.web.intconvo;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.sihc.soecadm.business.domain.intconvo.service.IntConvoDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

public class IntConvoBillPlugin extends ConvoPersonComPlugin {

    private static final IntConvoDomainService intConvoDomainService = ServiceFactory.getService(IntConvoDomainService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        // The primary key is expected to be a Long; when no bill is found for it, the form opens
        // with its default status and caption.
        Object pkId = formShowParameter.getPkId();
        DynamicObject intConvoBill = intConvoDomainService.getIntConvoBillById((Long) pkId);
        if (intConvoBill != null) {
            String activityStatus = intConvoBill.getString("activitystatus");
            // Any status other than "0" opens read-only. Unless "openfromrec" is given, the bill's
            // "modify" mutex is released because no editing will happen.
            if (!"0".equals(activityStatus)) {
                // 查看
                formShowParameter.setStatus(OperationStatus.VIEW);
                if (formShowParameter.getCustomParam("openfromrec") == null) {
                    MutexHelper.release("soecadm_intconvo", "modify", pkId.toString());
                }
            }
            // "openfromrec" overrides the view mode set above, so even a non-pending bill opens in
            // edit mode.
            Object openfromrec = formShowParameter.getCustomParam("openfromrec");
            if (openfromrec != null) {
                formShowParameter.setStatus(OperationStatus.EDIT);
            }
            // The caption shows the bill's full name inside the localized title.
            formShowParameter.setCaption(ResManager.loadKDString("廉洁谈话-%s", "IntConvoListPlugin_2",
                    "sihc-soecadm-formplugin", new Object[]{intConvoBill.getString("fullname")}));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The status is read from the stored bill, not from the form's values, so the check
        // reflects what is actually saved.
        Long id = (Long) getModel().getValue("id");
        DynamicObject intConvoBill = intConvoDomainService.getIntConvoBillById(id);
        if (intConvoBill == null) {
            return;
        }
        String activityStatus = intConvoBill.getString("activitystatus");
        // If the stored bill has already left status "0", the form is switched to view mode and
        // refreshed; this code does not cancel the operation itself.
        if ("save".equals(operateKey) || "save_complete".equals(operateKey)) {
            if (!"0".equals(activityStatus)) {
                getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save_complete".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // After a successful save_complete the form becomes read-only and reloads.
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            getView().invokeOperation("refresh");
        }
    }
}
