/*
 * Drives the announcement edit form. Before opening, it reads the record's activity status and
 * full name to choose view or edit mode, release the modify lock when switching to view, and set
 * the caption. After binding, and whenever announcer type changes, it shows one of the internal or
 * external announcer fields and makes it mandatory. A type change also clears both fields. A
 * successful finishannounce switches the form to view mode and refreshes it.
 */
package kd.sihc.soecadm.formplugin.web.announce;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.MutexHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.common.constants.AnnounceConstants;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

/**
 * 宣布编辑界面
 */
public class AnnouncementBaseEdit extends ConvoPersonComPlugin implements AnnounceConstants {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter showParameter = (BillShowParameter) e.getFormShowParameter();
        Object pkId = showParameter.getPkId();
        // Only these two fields are fetched, enough for the status check and the caption. A
        // missing record (null) leaves the show parameter exactly as the opener set it.
        String selectProperties = "activitystatus" + ',' + "fullname";
        DynamicObject dynamicObject = HRBaseServiceHelper.create("soecadm_announce").queryOriginalOne(selectProperties, pkId);
        if (dynamicObject != null) {
            //状态不是初始态，将操作状态改为查看态
            if (!HRStringUtils.equals(dynamicObject.getString("activitystatus"), "0")) {
                showParameter.setStatus(OperationStatus.VIEW);
                //查看态取消排它
                if (showParameter.getCustomParam("openfromrec") == null) {
                    // Releasing the soecadm_announce modify mutex keyed by the record id frees the
                    // record for others while this form only views it.
                    MutexHelper.release("soecadm_announce", "modify", pkId.toString());
                }
            }

            // This is checked after the status rule, so opening from rec always gives edit mode,
            // whatever the status; the modify lock is then kept above.
            if (showParameter.getCustomParam("openfromrec") != null) {
                showParameter.setStatus(OperationStatus.EDIT);
            }

            //标题设置
            showParameter.setCaption(String.join("-", ResManager.loadKDString("宣布", "AnnouncementBaseEdit_0", "sihc-soecadm-formplugin", new Object[0]),
                    dynamicObject.getString("fullname")));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //宣布人员类型(内部OR外部)
        Object announcerType = this.getModel().getValue("announcertype");
        // The value is cast to String; null or empty hides both announcer fields.
        this.updateAnnouncerEdit((String) announcerType);

        //宣布单独设定标题名称
        String title = ResManager.loadKDString("宣布", "AnnouncementBaseEdit_0", "sihc-soecadm-formplugin", new Object[0]);
        Label label = this.getControl("activitytitleap");
        label.setText(title);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        //宣布成功后刷新
        if(HRStringUtils.equals(operateKey, "finishannounce")) {
            if (!operationResult.isSuccess()) {
                return;
            }

            // The status is set on the show parameter before refreshing, so the reloaded form
            // comes back read-only.
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 更新宣布人员类型的各关联字段
     * @param announcerType 人员类型
     */
    private void updateAnnouncerEdit(String announcerType) {
        // "1" means internal and "2" means external. Any other non-empty value leaves visibility
        // and mandatory flags as they were.
        if (HRStringUtils.isNotEmpty(announcerType)) {
            FieldEdit innerAnnouncer = this.getControl("innerannouncer");
            FieldEdit outerAnnouncer = this.getControl("outerannouncer");
            //内部
            if (HRStringUtils.equals(announcerType, "1")) {
                innerAnnouncer.setMustInput(true);
                outerAnnouncer.setMustInput(false);
                this.getView().setVisible(Boolean.FALSE, "outerannouncer");
                this.getView().setVisible(Boolean.TRUE, "innerannouncer");
            }
            //外部
            if (HRStringUtils.equals(announcerType, "2")) {
                outerAnnouncer.setMustInput(true);
                innerAnnouncer.setMustInput(false);
                this.getView().setVisible(Boolean.TRUE, "outerannouncer");
                this.getView().setVisible(Boolean.FALSE, "innerannouncer");
            }
        } else {
            // With no type, both fields are hidden, and their mandatory flags are not touched.
            this.getView().setVisible(Boolean.FALSE, "innerannouncer", "outerannouncer");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        //宣布人员类型
        if (HRStringUtils.equals(name, "announcertype")) {
            // Only the first change-set entry is read.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            this.updateAnnouncerEdit(newValue);
            // Both fields are cleared after the switch, so a value chosen under the previous type
            // does not remain in a hidden field.
            this.getModel().setValue("innerannouncer", null);
            this.getModel().setValue("outerannouncer", null);
        }
    }
}
