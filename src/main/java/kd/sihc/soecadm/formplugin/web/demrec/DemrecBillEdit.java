/*
 * Drives the edit form of a recommendation bill that records meeting votes and talk votes. On
 * open, it sets the form status and caption from the stored bill's activity status and full name.
 * The two type checkboxes decide which of two blocks is visible, and unchecking one clears that
 * block's fields and attachments after the user confirms. The vote ratios are recomputed whenever
 * a count changes. The page cache links the handlers: "errortime" lets a save or complete fired
 * right after a count error be cancelled, and CACHEKEY_ISPOPCANCELOP stops the checkbox handler
 * from reacting to its own re-check after a cancelled confirm.
 */
package kd.sihc.soecadm.formplugin.web.demrec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.common.constants.activity.demrec.DemrecConstants;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;

/**
 * 民主推荐编辑页
 *
 */
public class DemrecBillEdit extends HRCoreBaseBillEdit implements DemrecConstants, AttachmentCheck {
    /** 弹框取消操作缓存标识 */
    private static final String CACHEKEY_ISPOPCANCELOP = "isPopCancelOp";
    /**
     * Callback ids for the two uncheck confirms; confirmCallBack matches on them to tell which
     * checkbox the answer belongs to.
     */
    private static final String CALLBACKID_DEMRECTYPEMEETCANCEL = "demrecTypeMeetCancel";
    private static final String CALLBACKID_DEMRECTYPETALKCANCEL = "demrecTypeTalkCancel";

    /** 区块区分标识:会议推荐、谈话推荐 */
    private static final String[] MEET_BLOCK =
        {"meetlabelflex", "meetfields", "meetingattachmentpanel"};
    /**
     * Each array lists a label flex, a field panel and an attachment panel, which initDemrecType
     * shows or hides as a group. The panel keys are also used with getControl when attachments are
     * cleared.
     */
    private static final String[] TALK_BLOCK =
        {"talklabelflex", "talkfields", "talkattachmentpanel"};

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // The cast assumes the form was opened with a BillShowParameter.
        final BillShowParameter showParameter = (BillShowParameter)e.getFormShowParameter();

        // popForm唯一标识
        Boolean isPop = (Boolean)showParameter.getCustomParam("isPop");
        // An isPop form skips the status and caption logic entirely and keeps whatever status it
        // was opened with.
        if (null != isPop && isPop) {
            return;
        }

        Object pkId = showParameter.getPkId();
        String selectProperties = "activitystatus,fullname";
        // Only activitystatus and fullname are read from the stored bill. When no stored row
        // matches the key, the status and caption are left unchanged.
        DynamicObject dynamicObject =
            HRBaseServiceHelper.create("soecadm_demrec").queryOriginalOne(selectProperties, pkId);

        if (dynamicObject != null) {
            // 非草稿态，恢复起来是浏览态
            if (!HRStringUtils.equals(dynamicObject.getString("activitystatus"), "0")) {
                // Any bill not in draft status ("0") opens read-only. Unless the openfromrec parameter
                // is given, the modify lock on its key is released because it will not be edited.
                showParameter.setStatus(OperationStatus.VIEW);
                if (showParameter.getCustomParam("openfromrec") == null) {
                    MutexHelper.release("soecadm_demrec", "modify", pkId.toString());
                }
            }

            // 带openfromrec参数打开时为编辑态
            if (showParameter.getCustomParam("openfromrec") != null) {
                // The openfromrec parameter overrides the read-only rule and opens even a
                // non-draft bill for editing. The modify lock for such a bill is therefore not
                // released above.
                showParameter.setStatus(OperationStatus.EDIT);
            }

            // The caption is the localized title, a hyphen and the bill's full name, for example
            // "民主推荐-" followed by the fullname value.
            showParameter.setCaption(String.join("-",
                ResManager.loadKDString("民主推荐", "DemrecBaseEdit_0", "sihc-soecadm-formplugin", new Object[] {}),
                dynamicObject.getString("fullname")));
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // The casts unbox to primitive boolean, so both checkbox values must be non-null here.
        boolean demrecTypeMeet = (boolean)this.getModel().getValue("demrectypemeet");
        boolean demrecTypeTalk = (boolean)this.getModel().getValue("demrectypetalk");
        // Running this before binding hides the blocks of unchecked types. It also clears their
        // fields and attachments in the model.
        initDemrecType(demrecTypeMeet, demrecTypeTalk);
    }

    /**
     * 操作之前事件
     * 
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate)args.getSource();
        final String operateKey = source.getOperateKey();

        // The per-line operations only go through the attachment check. The form-level save and
        // complete go through the timing check instead.
        if (HRStringUtils.equals(operateKey, "completeone") || HRStringUtils.equals(operateKey, "saveone")) {
            attachmentUploadCheck(this.getView(), args);
        } else if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "complete")) {
            // Cancels when a vote-count error was raised less than a second ago. For example, an
            // error at time t followed by a save at t+400 ms is cancelled, while a save at t+1500
            // ms proceeds.
            if (checkTime()) {
                args.setCancel(true);
            }
        }

    }

    /**
     * Stores the current epoch milliseconds as a string, which checkTime reads back.
     */
    private void setErrorTime() {
        Date date = new Date();
        this.getPageCache().put("errortime", String.valueOf(date.getTime()));
    }

    /**
     * Consume-once check: the key is removed before the comparison, so one error timestamp can
     * cancel at most one operation.
     */
    private boolean checkTime() {
        String errortimeString = this.getPageCache().get("errortime");
        if (HRStringUtils.isNotEmpty(errortimeString)) {
            this.getPageCache().remove("errortime");
            long errorTime = Long.parseLong(errortimeString);
            Date date = new Date();
            long time = date.getTime();
            // The comparison is strict, so an operation exactly 1000 ms after the error is not
            // cancelled.
            return (time - errorTime) < 1000;
        }

        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // 提交
        if (HRStringUtils.equals(operateKey, "complete")) {
            // 失败则不操作
            if (!operationResult.isSuccess()) {
                return;
            }
            // Only a successful complete switches the form to view status, and the refresh reloads
            // the bill with that status.
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 属性变化事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();

        if (HRStringUtils.equals(propName, "meetingpernum") || HRStringUtils.equals(propName, "meetingrecnum")) {

            // If either count is empty, the ratio is cleared rather than computed from a partial
            // pair.
            if (null == this.getModel().getDataEntity().get("meetingpernum")
                || null == this.getModel().getDataEntity().get("meetingrecnum")) {
                this.getModel().setValue("meetingrecper", null);
                return;
            }

            Long meetingPerNum = this.getModel().getDataEntity().getLong("meetingpernum");
            Long meetingRecNum = this.getModel().getDataEntity().getLong("meetingrecnum");

            // The field just edited is cleared, not the other one, and the error time is recorded
            // so that a save or complete fired right after it is cancelled by beforeDoOperation.
            if (meetingRecNum > meetingPerNum) {
                this.getView().showErrorNotification(ResManager.loadKDString("参会人数需大于等于会议推荐得票数。",
                    "DemRecPreFormPlugin_2", "sihc-soecadm-formplugin", new Object[] {}));
                this.getView().getModel().setValue(propName, null);
                setErrorTime();
                return;
            }

            // When there are zero participants the ratio is set to 0, which avoids dividing by
            // zero.
            if (Long.valueOf(0L).compareTo(meetingPerNum) == 0) {
                this.getModel().setValue("meetingrecper", 0);
            } else {
                // The ratio uses three decimals with HALF_UP rounding: 7 votes out of 9
                // participants gives 0.777…, which is stored as 0.778.
                BigDecimal meetingRecPer = new BigDecimal(meetingRecNum.longValue())
                    .divide(new BigDecimal(meetingPerNum.longValue()), 3, RoundingMode.HALF_UP);
                this.getModel().setValue("meetingrecper", meetingRecPer);
            }
        }

        if (HRStringUtils.equals(propName, "talkpernum") || HRStringUtils.equals(propName, "talkrecnum")) {

            if (null == this.getModel().getDataEntity().get("talkpernum")
                || null == this.getModel().getDataEntity().get("talkrecnum")) {
                this.getModel().setValue("talkrecper", null);
                return;
            }

            Long talkPerNum = this.getModel().getDataEntity().getLong("talkpernum");
            Long talkRecNum = this.getModel().getDataEntity().getLong("talkrecnum");

            // Talk counts follow the same rule as meeting counts: the edited field is cleared and
            // the time recorded when recommendations exceed participants.
            if (talkRecNum > talkPerNum) {
                this.getView().showErrorNotification(ResManager.loadKDString("谈话人数需大于等于谈话推荐得票数。",
                    "DemRecPreFormPlugin_2", "sihc-soecadm-formplugin", new Object[] {}));
                this.getView().getModel().setValue(propName, null);
                setErrorTime();
                return;
            }

            // Zero talk participants give a ratio of 0 instead of a division.
            if (Long.valueOf(0L).compareTo(talkPerNum) == 0) {
                this.getModel().setValue("talkrecper", 0);
            } else {
                // Example: 2 out of 3 gives 0.667.
                BigDecimal meetingRecPer = new BigDecimal(talkRecNum.longValue())
                    .divide(new BigDecimal(talkPerNum.longValue()), 3, RoundingMode.HALF_UP);
                this.getModel().setValue("talkrecper", meetingRecPer);
            }
        }

        if (HRStringUtils.equals(propName, "demrectypemeet") || HRStringUtils.equals(propName, "demrectypetalk")) {

            boolean demrecTypeMeet = (boolean)this.getModel().getValue("demrectypemeet");
            boolean demrecTypeTalk = (boolean)this.getModel().getValue("demrectypetalk");

            // The flag is true only after a confirm was cancelled and confirmCallBack re-checked
            // the box. That re-check lands here and is swallowed after resetting the flag, so it
            // does not show a second confirm.
            boolean isPopCancelOp = HRStringUtils.equals("true", this.getPageCache().get(CACHEKEY_ISPOPCANCELOP));
            if (isPopCancelOp) {
                this.getPageCache().put(CACHEKEY_ISPOPCANCELOP, "false");
                return;
            }
            // Only unchecking asks for confirmation. Checking either box takes the else branch and
            // applies the layout at once. Until the user answers, the cleared checkbox leaves its
            // block and data in place.
            if (!demrecTypeMeet && HRStringUtils.equals(propName, "demrectypemeet")) {
                this.getView().showConfirm(ResManager.loadKDString("取消勾选后，将同步清空会议推荐信息，确定要取消吗？",
                    "DemrecBaseEdit_1", "sihc-soecadm-formplugin", new Object[] {}), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACKID_DEMRECTYPEMEETCANCEL));
            } else if (!demrecTypeTalk && HRStringUtils.equals(propName, "demrectypetalk")) {
                this.getView().showConfirm(ResManager.loadKDString("取消勾选后，将同步清空谈话推荐信息，确定要取消吗？",
                    "DemrecBaseEdit_2", "sihc-soecadm-formplugin", new Object[] {}), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACKID_DEMRECTYPETALKCANCEL));
            } else {
                initDemrecType(demrecTypeMeet, demrecTypeTalk);
            }
        }
    }

    /**
     * 确认框事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // On Yes, the current checkbox values, with the unchecked one now false, are applied,
        // which hides the block and clears its data.
        final String callBackId = messageBoxClosedEvent.getCallBackId();

        if (CALLBACKID_DEMRECTYPEMEETCANCEL.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                boolean demrecTypeMeet = (boolean)this.getModel().getValue("demrectypemeet");
                boolean demrecTypeTalk = (boolean)this.getModel().getValue("demrectypetalk");
                initDemrecType(demrecTypeMeet, demrecTypeTalk);
            }
            if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                // The flag must be written before the checkbox is set back to true, because that
                // change re-enters propertyChanged, which needs the flag to return early. The
                // block was never hidden, so nothing else needs restoring.
                this.getPageCache().put(CACHEKEY_ISPOPCANCELOP, "true");
                this.getModel().setValue("demrectypemeet", true);
            }
        } else if (CALLBACKID_DEMRECTYPETALKCANCEL.equals(callBackId)) {
            // The talk confirm follows the same Yes and Cancel handling as the meeting confirm.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                boolean demrecTypeMeet = (boolean)this.getModel().getValue("demrectypemeet");
                boolean demrecTypeTalk = (boolean)this.getModel().getValue("demrectypetalk");
                initDemrecType(demrecTypeMeet, demrecTypeTalk);
            }
            if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put(CACHEKEY_ISPOPCANCELOP, "true");
                this.getModel().setValue("demrectypetalk", true);
            }
        }
    }

    /**
     * 按推荐方式显示区块，并清空未选推荐方式的信息
     *
     * @param demrecTypeMeet
     * @param demrecTypeTalk
     */
    private void initDemrecType(boolean demrecTypeMeet, boolean demrecTypeTalk) {
        // The four conditions are mutually exclusive and cover every combination, so exactly one
        // visibility pair is applied.
        if (demrecTypeMeet && !demrecTypeTalk) {
            this.getView().setVisible(true, DemrecBillEdit.MEET_BLOCK);
            this.getView().setVisible(false, DemrecBillEdit.TALK_BLOCK);
        }
        if (!demrecTypeMeet && demrecTypeTalk) {
            this.getView().setVisible(false, DemrecBillEdit.MEET_BLOCK);
            this.getView().setVisible(true, DemrecBillEdit.TALK_BLOCK);
        }
        if (demrecTypeMeet && demrecTypeTalk) {
            this.getView().setVisible(true, DemrecBillEdit.MEET_BLOCK);
            this.getView().setVisible(true, DemrecBillEdit.TALK_BLOCK);
        }
        if (!demrecTypeMeet && !demrecTypeTalk) {
            this.getView().setVisible(false, DemrecBillEdit.MEET_BLOCK);
            this.getView().setVisible(false, DemrecBillEdit.TALK_BLOCK);
        }

        // 不选的处理
        if (!demrecTypeMeet) {
            // An unchecked meeting type clears six fields: theme, date, location, both counts and
            // the ratio.
            this.getModel().setValue("meetingtheme", null);
            this.getModel().setValue("meetingdate", null);
            this.getModel().setValue("meetinglocation", null);
            this.getModel().setValue("meetingpernum", null);
            this.getModel().setValue("meetingrecnum", null);
            this.getModel().setValue("meetingrecper", null);

            // The cast comes from the generic getControl, so the control under this key must be an
            // AttachmentPanel.
            AttachmentPanel meetingAttachmentPanel = this.getControl("meetingattachmentpanel");
            List<Map<String, Object>> attachmentData = meetingAttachmentPanel.getAttachmentData();
            // Every attachment currently listed in the panel is removed one by one.
            attachmentData.stream().forEach(attachment -> meetingAttachmentPanel.remove(attachment));
        }
        if (!demrecTypeTalk) {
            // An unchecked talk type clears only the two counts and the ratio, plus the talk
            // attachments below.
            this.getModel().setValue("talkpernum", null);
            this.getModel().setValue("talkrecnum", null);
            this.getModel().setValue("talkrecper", null);

            AttachmentPanel talkAttachmentPanel = this.getControl("talkattachmentpanel");
            List<Map<String, Object>> attachmentData = talkAttachmentPanel.getAttachmentData();
            attachmentData.stream().forEach(attachment -> talkAttachmentPanel.remove(attachment));
        }
    }
}
