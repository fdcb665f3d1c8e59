/*
 * Edits one recommendation record inside a popup whose parent is a list view. The record is loaded
 * by the Long "id" custom parameter into the model, and its attachments are bound to two panels.
 * Field edits recompute the vote rates, and two checkboxes show or hide and clear the meeting and
 * talk sections, with a confirmation before either is unchecked. The page cache carries two
 * signals: an error timestamp that blocks an operation fired just after a failed count check, and
 * a flag that stops the re-check after a cancelled confirmation from being handled again.
 * Successful save or complete operations pass the serialized model to the parent list's "saveone"
 * or "complete" operation and then upload both panels' attachments.
 */
package kd.sihc.soecadm.formplugin.web.demrec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soecadm.business.domain.demrec.service.DemrecDomainService;
import kd.sihc.soecadm.business.queryservice.demrec.DemrecQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.activity.demrec.DemrecConstants;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

/**
 * Implements UploadListener so that afterRemove receives removals from both attachment panels
 * registered in registerListener.
 */
public class DemrecInputSingleEdit extends HRDynamicFormBasePlugin implements DemrecConstants, UploadListener {

    /**
     * Loads the stored bill in beforeBindData and again in saveInfoBeforeComplete.
     */
    private final DemrecQueryService demrecQueryService = ServiceFactory.getService(DemrecQueryService.class);

    /**
     * Used only by saveInfoBeforeComplete to persist the edited bill.
     */
    private static final DemrecDomainService demrecDomainService = ServiceFactory.getService(DemrecDomainService.class);

    /**
     * Set to "true" in confirmCallBack just before a checkbox is re-checked; propertyChanged reads
     * it, resets it to "false" and skips that one change.
     */
    private static final String CACHEKEY_ISPOPCANCELOP = "isPopCancelOp";
    /**
     * Callback ids that tell confirmCallBack which checkbox's confirmation was closed.
     */
    private static final String CALLBACKID_DEMRECTYPEMEETCANCEL = "demrecTypeMeetCancel";
    private static final String CALLBACKID_DEMRECTYPETALKCANCEL = "demrecTypeTalkCancel";

    /**
     * Control keys toggled by initDemrecType; the talk block also includes the talk attachment
     * panel.
     */
    private static final String[] MEET_BLOCK = {"meetinfoflexpanelap"};
    private static final String[] TALK_BLOCK = {"talkinfoflexpanelap", "labelap11", "flexpanelap3", "talkattachmentpanel"};

    /**
     * 关闭表单时传给 FormBizChangeUtils.setBizChanged 的字段
     */
    String[] UN_CHANGED_PROPS = new String[]{"id", "appremregid", "conclusion", "opinion", "demrectypemeet", "demrectypetalk", "meetingtheme", "meetingdate", "meetinglocation", "meetingpernum", "meetingrecnum", "meetingrecper", "talkpernum", "talkrecnum", "talkrecper", "activitystatus"};

    /**
     * Both panels must exist on the form, because getControl's result is used without a null
     * check.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel meetAttachPanel = this.getControl("meetingattachmentpanel");
        meetAttachPanel.addUploadListener(this);
        // 谈话环节
        AttachmentPanel talkAttachPanel = this.getControl("talkattachmentpanel");
        talkAttachPanel.addUploadListener(this);
    }

    /**
     * Runs only when the "id" parameter is a Long; any other type leaves the model unfilled. The
     * bill returned by getBillById is used without a null check.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("id");
        if (!Objects.isNull(customParam) && customParam instanceof Long) {
            this.getModel().setValue("id", (Long) customParam);
            DynamicObject demrecObj = demrecQueryService.getBillById((Long) customParam);
            this.getModel().setValue("conclusion", demrecObj.getString("conclusion"));
            this.getModel().setValue("opinion", demrecObj.get("opinion"));
            this.getModel().setValue("demrectypemeet", demrecObj.get("demrectypemeet"));
            this.getModel().setValue("demrectypetalk", demrecObj.get("demrectypetalk"));
            this.getModel().setValue("meetingtheme", demrecObj.get("meetingtheme"));
            this.getModel().setValue("meetingdate", demrecObj.get("meetingdate"));
            this.getModel().setValue("meetinglocation", demrecObj.get("meetinglocation"));
            this.getModel().setValue("meetingpernum", demrecObj.get("meetingpernum"));
            this.getModel().setValue("meetingrecnum", demrecObj.get("meetingrecnum"));
            this.getModel().setValue("meetingrecper", demrecObj.get("meetingrecper"));
            this.getModel().setValue("talkpernum", demrecObj.get("talkpernum"));
            this.getModel().setValue("talkrecnum", demrecObj.get("talkrecnum"));
            this.getModel().setValue("talkrecper", demrecObj.get("talkrecper"));
            this.getModel().setValue("appremregid", demrecObj.get("appremregid"));
            this.getModel().setValue("activitystatus", demrecObj.get("activitystatus"));
            // 控制界面显示
            boolean demrecTypeMeet = (boolean)this.getModel().getValue("demrectypemeet");
            boolean demrecTypeTalk = (boolean)this.getModel().getValue("demrectypetalk");
            // Besides setting visibility, this nulls the stored fields of any unchecked section,
            // so values saved under a false flag are not shown.
            initDemrecType(demrecTypeMeet, demrecTypeTalk);

            // 设置表单数据为未改变
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Handles three groups of fields: the meeting counts, the talk counts and the two section
     * checkboxes; each setValue made here can re-enter this method for the field it sets.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (HRStringUtils.equals("meetingpernum", propName) || HRStringUtils.equals("meetingrecnum", propName)) {
            // If either count is empty, the rate is cleared and no check is made.
            if (null == this.getModel().getDataEntity().get("meetingpernum")
                    || null == this.getModel().getDataEntity().get("meetingrecnum")) {
                this.getModel().setValue("meetingrecper", null);
                return;
            }
            Long meetingPerNum = this.getModel().getDataEntity().getLong("meetingpernum");
            Long meetingRecNum = this.getModel().getDataEntity().getLong("meetingrecnum");
            // Example: meetingpernum 10 and meetingrecnum 12 gives an error, records the error
            // time and nulls the field just edited; that setValue re-enters this method, takes the
            // null branch above and clears meetingrecper.
            if (meetingRecNum > meetingPerNum) {
                this.getView().showErrorNotification(ResManager.loadKDString("参会人数需大于等于会议推荐得票数。",
                        "DemRecPreFormPlugin_2", "sihc-soecadm-formplugin"));
                setErrorTime();
                getView().getModel().setValue(propName, null);
                return;
            }
            // Guards the division. With meetingpernum 0, meetingrecnum can only be 0 here, so the
            // rate is set to 0 instead of letting BigDecimal.divide throw ArithmeticException.
            if (Long.valueOf(0L).compareTo(meetingPerNum) == 0) {
                this.getModel().setValue("meetingrecper", 0);
            } else {
                // 计算[会议得票率]值
                BigDecimal meetingRecPer = new BigDecimal(meetingRecNum).divide(new BigDecimal(meetingPerNum), 3, RoundingMode.HALF_UP);
                // The rate is stored as a fraction with three decimals; for example, 7 of 9 gives
                // 0.7777…, which HALF_UP rounds to 0.778.
                this.getModel().setValue("meetingrecper", meetingRecPer);
            }
        }
        if (HRStringUtils.equals("talkpernum", propName) || HRStringUtils.equals("talkrecnum", propName)) {
            if (null == this.getModel().getDataEntity().get("talkpernum")
                    || null == this.getModel().getDataEntity().get("talkrecnum")) {
                this.getModel().setValue("talkrecper", null);
                return;
            }
            Long talkPerNum = this.getModel().getDataEntity().getLong("talkpernum");
            Long talkRecNum = this.getModel().getDataEntity().getLong("talkrecnum");
            // Same rule as the meeting counts: a talk vote count above the talk head count is
            // rejected, the edited field is nulled and the error time is recorded.
            if (talkRecNum > talkPerNum) {
                this.getView().showErrorNotification(ResManager.loadKDString("谈话人数需大于等于谈话推荐得票数。",
                        "DemRecPreFormPlugin_2", "sihc-soecadm-formplugin"));
                setErrorTime();
                getView().getModel().setValue(propName, null);
                return;
            }
            if (Long.valueOf(0L).compareTo(talkPerNum) == 0) {
                this.getModel().setValue("talkrecper", 0);
            } else {
                // 计算[谈话得票率]值
                BigDecimal meetingRecPer = new BigDecimal(talkRecNum).divide(new BigDecimal(talkPerNum), 3, RoundingMode.HALF_UP);
                // Example: talkrecnum 2 and talkpernum 3 gives 0.667.
                this.getModel().setValue("talkrecper", meetingRecPer);
            }
        }
        // Both flags are read after the change, so the branch below sees the new value of the
        // checkbox that changed.
        if (HRStringUtils.equals("demrectypemeet", propName) || HRStringUtils.equals("demrectypetalk", propName)) {
            boolean demrecTypeMeet = (boolean)this.getModel().getValue("demrectypemeet");
            boolean demrecTypeTalk = (boolean)this.getModel().getValue("demrectypetalk");

            // 确认框取消后恢复勾选所触发的变更，不再处理
            boolean isPopCancelOp = HRStringUtils.equals("true", this.getPageCache().get(CACHEKEY_ISPOPCANCELOP));
            // This change came from confirmCallBack restoring a checkbox after Cancel; it consumes
            // the flag and does nothing else, so no new confirmation opens.
            if(isPopCancelOp) {
                this.getPageCache().put(CACHEKEY_ISPOPCANCELOP, "false");
                return;
            }

            // Only unchecking asks for confirmation; the return defers hiding and clearing to
            // confirmCallBack, and the checkbox already shows false while the dialog is open.
            if (!demrecTypeMeet && HRStringUtils.equals("demrectypemeet", propName)) {
                this.getView().showConfirm(ResManager.loadKDString("取消勾选后，将同步清空会议推荐信息，确定要取消吗？",
                        "DemrecBaseEdit_1", "sihc-soecadm-formplugin"), MessageBoxOptions.OKCancel,new ConfirmCallBackListener(CALLBACKID_DEMRECTYPEMEETCANCEL));
                return;
            } else if (!demrecTypeTalk && HRStringUtils.equals("demrectypetalk", propName)) {
                this.getView().showConfirm(ResManager.loadKDString("取消勾选后，将同步清空谈话推荐信息，确定要取消吗？",
                        "DemrecBaseEdit_2", "sihc-soecadm-formplugin"),MessageBoxOptions.OKCancel,new ConfirmCallBackListener(CALLBACKID_DEMRECTYPETALKCANCEL));
                return;
            }
            // Reached when the changed checkbox is now checked, so its section is shown; a section
            // that is still unchecked has its fields cleared again.
            initDemrecType(demrecTypeMeet, demrecTypeTalk);
        }
    }

    /**
     * Runs after beforeBindData and binds the stored attachments of entity "soecadm_demrec" for
     * this id, one list per panel key.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("id");
        if (!Objects.isNull(customParam) && customParam instanceof Long) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecadm_demrec", (Long)customParam, "meetingattachmentpanel", false);
            AttachmentPanel attachPanel = this.getControl("meetingattachmentpanel");
            attachPanel.bindData(attachments);

            // 绑定附件-谈话
            List<Map<String, Object>> talkAttachments = AttachmentServiceHelper.getAttachments("soecadm_demrec", (Long)customParam, "talkattachmentpanel", false);
            AttachmentPanel talkAttachPanel = this.getControl("talkattachmentpanel");
            talkAttachPanel.bindData(talkAttachments);
        }
    }

    /**
     * Deletes an already stored attachment from the record at once, without waiting for a save.
     * Only the first entry of the removed URLs is examined, and only when it carries a "uid";
     * attachments that were never uploaded have nothing to delete.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        Object[] urls = evt.getUrls();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("id");
        if (!Objects.isNull(customParam) && customParam instanceof Long) {
            if (((LinkedHashMap<String, String>) urls[0]).containsKey("uid")) {
                Object uid = ((LinkedHashMap<String, String>) urls[0]).get("uid");
                AttachmentServiceHelper.remove("soecadm_demrec",(Long) customParam, uid);
            }
        }
    }

    /**
     * This form's own operations are the "donothing_save" and "donothing_complete" keys; after one
     * succeeds, the real work is delegated to the parent list view, with the serialized model
     * passed in the option variable "singleDataEntity".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult.isSuccess()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("singleDataEntity", SerializationUtils.serializeToBase64(this.getModel().getDataEntity()));
            // The parent must be a ListView. Its selection is replaced with this record's id so
            // that the delegated operation targets only this record.
            ListView parentView = (ListView)this.getView().getParentView();
            parentView.getSelectedRows().clear();
            parentView.getSelectedRows().add(new ListSelectedRow(this.getModel().getValue("id")));

            if ("donothing_save".equals(operateKey)) {
                // Attachments are uploaded after the parent's "saveone" runs, and the success
                // notice is then shown on the parent view.
                this.getView().getParentView().invokeOperation("saveone", operateOption);
                OperateResultNumberConvertName.processOperateInfoMessage(opResult, "soecadm_demrec");
                // 上传附件
                uploadAttachments();
                // 添加成功弹提示
                String tips = ResManager.loadKDString("保存成功。", "SubCheckFormPlugin_7", "sihc-soecadm-formplugin");
                this.getView().getParentView().showSuccessNotification(tips);
            } else if ("donothing_complete".equals(operateKey)) {
                // 保存已改动的信息
                saveInfoBeforeComplete();
                // saveInfoBeforeComplete is called first, so the stored bill already holds the
                // edited fields when the parent's "complete" operation runs. The "refresh" and
                // sendFormAction that follow push the refreshed parent to the client.
                this.getView().getParentView().invokeOperation("complete", operateOption);
                // 提示信息转名称
                OperateResultNumberConvertName.processOperateInfoMessage(opResult, "soecadm_demrec");
                // 上传附件
                uploadAttachments();
                // 刷新界面
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * Cancels any operation that arrives within 500 ms of a failed count check in propertyChanged,
     * so a button click that comes just after the failing edit does not proceed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (checkoutErrorTime()) {
            args.setCancel(true);
        }
    }

    /**
     * Stores the current epoch milliseconds as a string under "errortime".
     */
    private void setErrorTime() {
        Date date = new Date();
        this.getPageCache().put("errortime", String.valueOf(date.getTime()));
    }

    /**
     * Reading the timestamp also removes it, so one error can cancel at most one operation.
     * Example: an error at time 1000 and an operation at 1300 gives a difference of 300, which
     * cancels; an operation at 1600 proceeds. If no timestamp is stored, the result is false.
     */
    private boolean checkoutErrorTime() {
        String errortimeString = this.getPageCache().get("errortime");
        if (HRStringUtils.isNotEmpty(errortimeString)) {
            this.getPageCache().remove("errortime");
            // 获取校验出错时的时间戳
            long errorTime = Long.parseLong(errortimeString);
            Date date = new Date();
            // 获取当前时间戳
            long time = date.getTime();
            // 距出错时间小于500毫秒，则取消操作的执行
            return time - errorTime < 500L;
        }
        return false;
    }

    /**
     * Does nothing unless the "id" parameter is a Long. For each panel, each entry's temporary
     * "url" is moved to the file service and replaced by the returned path, then the whole list is
     * uploaded under the record id and panel key. Each entry needs non-null "url" and "name"
     * values, because toString is called on both.
     */
    private void uploadAttachments() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("id");
        if (!Objects.isNull(customParam) && customParam instanceof Long) {
            Long id = (Long)customParam;
            AttachmentPanel attachmentPanel = this.getControl("meetingattachmentpanel");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            for(Map<String, Object> attachmentDatum : attachmentData) {
                String filePath = AttachmentServiceHelper.saveTempToFileService(attachmentDatum.get("url").toString(),"soecadm", "soecadm_demrec", id, attachmentDatum.get("name").toString());
                attachmentDatum.put("url", filePath);
            }

            AttachmentServiceHelper.upload("soecadm_demrec", id, "meetingattachmentpanel", attachmentData);

            // 上传附件-谈话
            AttachmentPanel talkAttachmentpanel = this.getControl("talkattachmentpanel");
            List<Map<String, Object>> talkAttachmentData = talkAttachmentpanel.getAttachmentData();
            for(Map<String, Object> attachmentDatum : talkAttachmentData) {
                String filePath = AttachmentServiceHelper.saveTempToFileService(attachmentDatum.get("url").toString(),"soecadm", "soecadm_demrec", id, attachmentDatum.get("name").toString());
                attachmentDatum.put("url", filePath);
            }
            AttachmentServiceHelper.upload("soecadm_demrec", id, "talkattachmentpanel", talkAttachmentData);
        }
    }

    /**
     * setSkipNoField(true) leaves controls that are not fields, such as the attachment panels, out
     * of the change check on close; the data entity and UN_CHANGED_PROPS are then passed to
     * FormBizChangeUtils.setBizChanged.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 关闭时跳过非字段控件的变更检查
        event.setSkipNoField(true);
        // 设置业务变更状态
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
    }

    /**
     * On Yes, the flags, which now hold the unchecked value, go to initDemrecType, which hides and
     * clears that section. On Cancel, the cache flag must be stored before the checkbox is reset
     * to true, because that setValue re-enters propertyChanged, which then skips it; the section
     * was never hidden, so it stays as it was.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CALLBACKID_DEMRECTYPEMEETCANCEL.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                boolean demrecTypeMeet = (boolean)this.getModel().getValue("demrectypemeet");
                boolean demrecTypeTalk = (boolean)this.getModel().getValue("demrectypetalk");
                initDemrecType(demrecTypeMeet, demrecTypeTalk);
            }
            if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                getPageCache().put(CACHEKEY_ISPOPCANCELOP, "true");
                this.getModel().setValue("demrectypemeet", true);
            }
        }
        // The same handling for the talk checkbox, restoring demrectypetalk on Cancel.
        if (CALLBACKID_DEMRECTYPETALKCANCEL.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                boolean demrecTypeMeet = (boolean)this.getModel().getValue("demrectypemeet");
                boolean demrecTypeTalk = (boolean)this.getModel().getValue("demrectypetalk");
                initDemrecType(demrecTypeMeet, demrecTypeTalk);
            }
            if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                getPageCache().put(CACHEKEY_ISPOPCANCELOP, "true");
                this.getModel().setValue("demrectypetalk", true);
            }
        }
    }

    /**
     * 控制界面显示、清空相关数据
     * @param demrecTypeMeet 是否会议推荐
     * @param demrecTypeTalk 是否谈话推荐
     */
    private void initDemrecType(boolean demrecTypeMeet, boolean demrecTypeTalk) {
        // The four conditions cover every combination of the two flags, and each sets the
        // visibility of both blocks.
        if ((demrecTypeMeet) && !(demrecTypeTalk)) {
            this.getView().setVisible(true, MEET_BLOCK);
            this.getView().setVisible(false, TALK_BLOCK);
        }
        if (!(demrecTypeMeet) && (demrecTypeTalk)) {
            this.getView().setVisible(false, MEET_BLOCK);
            this.getView().setVisible(true, TALK_BLOCK);
        }
        if ((demrecTypeMeet) && (demrecTypeTalk)) {
            this.getView().setVisible(true, MEET_BLOCK);
            this.getView().setVisible(true, TALK_BLOCK);
        }
        if (!(demrecTypeMeet) && !(demrecTypeTalk)) {
            this.getView().setVisible(false, MEET_BLOCK);
            this.getView().setVisible(false, TALK_BLOCK);
        }
        // Nulling meetingpernum and meetingrecnum re-enters propertyChanged, which takes its null
        // branch and clears meetingrecper as well.
        if (!demrecTypeMeet) {
            this.getModel().setValue("meetingtheme", null);
            this.getModel().setValue("meetingdate", null);
            this.getModel().setValue("meetinglocation", null);
            this.getModel().setValue("meetingpernum", null);
            this.getModel().setValue("meetingrecnum", null);
            this.getModel().setValue("meetingrecper", null);

            // 清空会议环节附件
            AttachmentPanel meetingAttachmentPanel = this.getControl("meetingattachmentpanel");
            // Removes every attachment currently in the meeting panel, so an unchecked section
            // uploads nothing on the next save or complete.
            List<Map<String, Object>> attachmentData = meetingAttachmentPanel.getAttachmentData();
            attachmentData.stream().forEach(attachment -> {
                meetingAttachmentPanel.remove(attachment);
            });
        }
        // The talk section has only counts, a rate and attachments to clear; it has no theme, date
        // or location fields.
        if (!demrecTypeTalk) {
            this.getModel().setValue("talkpernum", null);
            this.getModel().setValue("talkrecnum", null);
            this.getModel().setValue("talkrecper", null);

            // 清空谈话环节附件
            AttachmentPanel talkAttachmentPanel = this.getControl("talkattachmentpanel");
            List<Map<String, Object>> attachmentData = talkAttachmentPanel.getAttachmentData();
            attachmentData.stream().forEach(attachment -> {
                talkAttachmentPanel.remove(attachment);
            });
        }
    }

    // 完成前保存结论、意见及会议、谈话环节信息
    private void saveInfoBeforeComplete() {
        // Reloads the stored bill by the model's id, copies the conclusion, opinion, both flags
        // and every meeting and talk field onto it, then saves it through the domain service. The
        // id, appremregid and activitystatus values are not copied from the model.
        DynamicObject demrecObj = this.getModel().getDataEntity();
        DynamicObject demrec = demrecQueryService.getBillById(demrecObj.getLong("id"));
        demrec.set("conclusion", demrecObj.getString("conclusion"));
        demrec.set("opinion", demrecObj.get("opinion"));
        demrec.set("demrectypemeet", demrecObj.get("demrectypemeet"));
        demrec.set("demrectypetalk", demrecObj.get("demrectypetalk"));
        demrec.set("meetingtheme", demrecObj.get("meetingtheme"));
        demrec.set("meetingdate", demrecObj.get("meetingdate"));
        demrec.set("meetinglocation", demrecObj.get("meetinglocation"));
        demrec.set("meetingpernum", demrecObj.get("meetingpernum"));
        demrec.set("meetingrecnum", demrecObj.get("meetingrecnum"));
        demrec.set("meetingrecper", demrecObj.get("meetingrecper"));
        demrec.set("talkpernum", demrecObj.get("talkpernum"));
        demrec.set("talkrecnum", demrecObj.get("talkrecnum"));
        demrec.set("talkrecper", demrecObj.get("talkrecper"));
        demrecDomainService.updateBill(demrec);
    }
}
