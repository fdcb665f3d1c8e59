/*
 * Drives the detail form of a single out-audit record. Before the form opens, it loads the stored
 * record by the page's primary key and chooses view or edit mode from its activitystatus, where
 * "0" means pending. When it switches to view, it releases the modify mutex, unless the form was
 * opened with openfromrec. It also sets the caption from the record's fullname. Before save or
 * complete, it re-reads the stored status and cancels the operation unless the record is still
 * pending. After a successful complete, it switches to view and refreshes.
 */
package kd.sihc.soecadm.formplugin.web.outaudit;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.sihc.soecadm.business.queryservice.outaudit.IOutAuditQueryService;
import kd.sihc.soecadm.business.queryservice.outaudit.impl.OutAuditQueryService;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

public class OutAuditBillPlugin extends ConvoPersonComPlugin {

    /**
     * One static query service, shared by every instance, used both when the form opens and when
     * an operation is checked.
     */
    private static final IOutAuditQueryService outAuditQueryService = new OutAuditQueryService();

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        // The primary key is cast to Long, so the bill must be opened with a Long key.
        DynamicObject outAudit = outAuditQueryService.getOutAuditById((Long) pkId);
        // If no record is found, the form opens with its default status and caption.
        if (outAudit != null) {
            String activityStatus = outAudit.getString("activitystatus");
            // 待处理：修改 其他：查看
            if (!"0".equals(activityStatus)) {
                formShowParameter.setStatus(OperationStatus.VIEW);
                // 释放修改时加的锁
                if (formShowParameter.getCustomParam("openfromrec") == null) {
                    // The lock is identified by the entity "soecadm_outaudit", the operation
                    // "modify" and the record id as a string.
                    MutexHelper.release("soecadm_outaudit", "modify", pkId.toString());
                }
            }
            // 带 openfromrec 参数时以编辑状态打开
            if (formShowParameter.getCustomParam("openfromrec") != null) {
                // This runs after the status check, so the openfromrec parameter forces edit mode
                // even on a non-pending record, whose modify lock is therefore not released above.
                formShowParameter.setStatus(OperationStatus.EDIT);
            }
            // The fullname fills the %s of the caption template, so a record with fullname X gets
            // the caption "离任审计-X".
            formShowParameter.setCaption(ResManager.loadKDString("离任审计-%s",
                    "OutAuditListPlugin_2", "sihc-soecadm-formplugin",
                    outAudit.getString("fullname")));
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The activity title label is set again on every data binding.
        Label label = this.getControl("activitytitleap");
        label.setText(ResManager.loadKDString("离任审计", "OutAuditBillPlugin_0", "sihc-soecadm-formplugin"));
    }

    /**
     * 非待处理状态不允许保存、完成
     *
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("bar_save".equals(operateKey) || "bar_compl".equals(operateKey)) {
            // Status is read from the stored record, not from the form model, so a status change
            // persisted after the form loaded still blocks save or complete.
            DynamicObject outAudit = outAuditQueryService.getOutAuditById(this.getModel().getDataEntity().getLong("id"));
            String activityStatus = outAudit.getString("activitystatus");
            if (!"0".equals(activityStatus)) {
                // The message names the blocked operation by its display name.
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("仅待处理的单据允许%s。",
                        "OutAuditBillPlugin_1", "sihc-soecadm-business"),
                        formOperate.getOperateName()));
                // Cancelling here stops the operation before it executes.
                args.setCancel(true);
            }
        }
    }

    /**
     * 单据操作完成后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Any successful operation whose key contains "compl" matches. Switching to view before the
        // refresh makes the reloaded record read-only.
        if (operateKey.contains("compl") && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 操作成功后当前页面更新状态和数据
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
    }
}
