/*
 * Lets the user record meeting and talk recommendation results for several pending recommendation
 * bills at once, then hands the whole batch to the parent list's batch operation. beforeBindData
 * reads the bills passed by the parent and adds one row per bill to the result, meeting and talk
 * entries. propertyChanged recalculates vote ratios, rejects vote counts above the attendee count
 * and stamps an error time in the page cache, which makes beforeDoOperation cancel a save or
 * complete fired within 500 ms. Unticking a recommendation type asks for confirmation.
 * confirmCallBack then clears that type's data, or re-ticks the box under a page-cache flag that
 * propertyChanged consumes. After a successful save or complete, afterDoOperation reselects the
 * bills in the parent list and invokes the matching batch operation there.
 */
package kd.sihc.soecadm.formplugin.web.demrec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.common.util.OperateResultRecordLog;
import kd.sihc.soecadm.common.constants.activity.demrec.DemrecConstants;
import kd.sihc.soecadm.common.utils.GenerateFormShowParamUtils;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

/**
 * 会议、座谈推荐批量录入插件
 */
public class DemrecInputMultiPlugin extends AbstractFormPlugin
    implements CellClickListener, AttachmentCheck, OperateResultRecordLog, DemrecConstants, TipsListener {

    private static final OperateResultNumberConvertName RESULT_CONVERT = new OperateResultNumberConvertName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Cell clicks on the talk entry grid reach cellClick, which opens the attachment
        // maintenance form for that row's bill.
        getEntryGrid("talkentryentity").addCellClickListener(this);
        AdvContainer advconAp = this.getView().getControl("advconap");
        // Tip events from the advanced container and its toolbar both go to beforeShowTips.
        advconAp.addTipsListener(this);
        Toolbar toolBar = this.getView().getControl("advcontoolbarap");
        toolBar.addTipsListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        String pendingBillStr = (String) getView().getFormShowParameter().getCustomParam("pendingBills");
        // The parent passes the pending bills as a Base64-serialized list of DynamicObject under
        // the custom parameter "pendingBills".
        List<DynamicObject> pendingBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(pendingBillStr);
        // Each bill gets one row in every entry, keyed by its id. Later code reads resdemrec to
        // reselect bills in the parent and talkdemrec to find each bill's talk attachments.
        for (DynamicObject pendingBill : pendingBills) {
            int newEntryRowIndexRes = getModel().createNewEntryRow("resentryentity");
            getModel().setValue("resdemrec", pendingBill.getLong("id"), newEntryRowIndexRes);
            getModel().setValue("resname", pendingBill.getString("fullname"), newEntryRowIndexRes);
            getModel().setValue("resnumber", pendingBill.getString("fullnumber"), newEntryRowIndexRes);

            int newEntryRowIndexMeet = getModel().createNewEntryRow("meetentryentity");
            getModel().setValue("meetdemrec", pendingBill.getLong("id"), newEntryRowIndexMeet);
            getModel().setValue("meetname", pendingBill.getString("fullname"), newEntryRowIndexMeet);
            getModel().setValue("meetnumber", pendingBill.getString("fullnumber"), newEntryRowIndexMeet);

            int newEntryRowIndexTalk = getModel().createNewEntryRow("talkentryentity");
            getModel().setValue("talkdemrec", pendingBill.getLong("id"), newEntryRowIndexTalk);
            getModel().setValue("talkname", pendingBill.getString("fullname"), newEntryRowIndexTalk);
            getModel().setValue("talknumber", pendingBill.getString("fullnumber"), newEntryRowIndexTalk);
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        // Only the save and complete operations are guarded; other operations pass through
        // untouched.
        if (HRStringUtils.equals(operate.getOperateKey(),"donothing_save")
                ||HRStringUtils.equals(operate.getOperateKey(),"donothing_complete")){
            // If propertyChanged rejected a value less than 500 ms ago, the click that committed
            // that edit also fired this operation, so the operation is cancelled instead of
            // running on the corrected form.
            if (checkoutErrorTime()){
                args.setCancel(true);
                return;
            }
            // The check from AttachmentCheck may itself cancel args.
            attachmentUploadCheck(getView(),args);
        }
    }

    /**
     * Records the current time in milliseconds under "errortime"; checkoutErrorTime later compares
     * against it.
     */
    private void setErrorTime(){
        Date date = new Date();
        getPageCache().put("errortime",String.valueOf(date.getTime()));
    }
    /**
     * The stamp is removed whenever it is read, so one rejected edit can cancel at most one
     * operation. Example: error stamped at 1000 ms, operation at 1300 ms gives 300 < 500, so it
     * returns true; at 1600 ms it returns false.
     */
    private boolean checkoutErrorTime(){
        String errortimeString = getPageCache().get("errortime");
        if (HRStringUtils.isNotEmpty(errortimeString)) {
            getPageCache().remove("errortime");
            long errorTime = Long.parseLong(errortimeString);
            Date date = new Date();
            long time = date.getTime();
            // 拦截器触发与当前触发时间相差500毫秒内
            return time - errorTime < 500;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        AbstractOperate operate = (AbstractOperate)afterDoOperationEventArgs.getSource();
        String operateName = operate.getOperateName().getLocaleValue();
        // Failure logging runs before the success check, so it sees every result, not only
        // failures.
        recordFailLog(afterDoOperationEventArgs,operate,getView());
        if (operationResult.isSuccess()){
            OperateOption operateOption = OperateOption.create();
            // The parent batch operation receives this form's whole data entity, serialized to
            // Base64, through the operate option.
            operateOption.setVariableValue("batchDataEntity",SerializationUtils.serializeToBase64(getModel().getDataEntity()));
            AttachmentPanel meetingAttachmentPanel = this.getControl("meetingattachmentpanel");
            // The meeting attachment panel's file list travels the same way, because the parent
            // cannot read this view's controls.
            operateOption.setVariableValue("meetingattachmentpanel",SerializationUtils.serializeToBase64(meetingAttachmentPanel.getAttachmentData()));
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("resentryentity");
            List<Long> entryBillIds = entryEntity.stream().map(entry -> entry.getLong("resdemrec")).collect(Collectors.toList());
            ListView parentView = (ListView) getView().getParentView();
            // The parent list's selection is replaced by exactly the bills in resentryentity, so
            // the batch operation acts on these bills and no others.
            parentView.getSelectedRows().clear();
            for (Long entryBillId : entryBillIds) {
                parentView.getSelectedRows().add(new ListSelectedRow(entryBillId));
            }
            /**
             * 1.动作页面暂存 donothing_save   父页面操作：batch_save
             * 2.动作页面完成 donothing_complete   父页面操作：batch_complete
             */
            if ("donothing_save".equals(operateKey) || "donothing_complete".equals(operateKey)) {
                String parentOperateKey = "";
                String succMsg = "";
                // Save maps to batch_save with a "%s succeeded" message; complete maps to
                // batch_complete with the operation name plus a full stop.
                if ("donothing_save".equals(operateKey)) {
                    parentOperateKey = "batch_save";
                    succMsg = ResManager.loadKDString("%s成功。", "DemrecInputMultiPlugin_12",
                            "sihc-soecadm-formplugin", new Object[]{operateName});
                }
                if ("donothing_complete".equals(operateKey)) {
                    parentOperateKey = "batch_complete";
                    succMsg = operateName+"。";
                }
                // The batch operation runs in the parent list view with the option built above;
                // its result, not this view's, decides the notification.
                OperationResult opResult  = getView().getParentView().invokeOperation(parentOperateKey, operateOption);
                // Talk attachments are handed over, keyed by this page id, for the set of bill ids
                // under soecadm_demrec and talkattachmentpanel.
                SoeCadmMaintainAttachUtils.transferAttach(getView().getPageId(), entryBillIds.stream().collect(Collectors.toSet()),"soecadm_demrec","talkattachmentpanel");
                OperateResultNumberConvertName.processOperateInfoMessage(opResult, "soecadm_demrec");
                // The success notice and list refresh happen only when the parent operation
                // succeeded. Otherwise only the processed result messages remain.
                if(opResult.isSuccess()){
                    getView().getParentView().showSuccessNotification(succMsg);
                    getView().getParentView().invokeOperation("refresh");
                }
                // The parent view was changed from this view's request, so its pending actions are
                // pushed to the client explicitly.
                getView().sendFormAction(getView().getParentView());
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        DynamicObjectCollection meetEntryEntity = getModel().getEntryEntity("meetentryentity");

        // The attendee count is a single header field shared by every meeting row, so changing it
        // recalculates every row's ratio.
        if(HRStringUtils.equals(propName, "meetingpernum")){

            // Clearing the attendee count leaves no denominator, so every row's ratio is cleared.
            if(null == getModel().getDataEntity().get("meetingpernum")){
                for (int i = 0; i < meetEntryEntity.size(); i++) {
                    getModel().setValue("meetingrecper", null, i);
                }
                return;
            }
            List<String> errorList = new ArrayList<>();
            for (int i = 0; i < meetEntryEntity.size(); i++) {
                DynamicObject entry = meetEntryEntity.get(i);
                if(null == entry.get("meetingrecnum")){
                    getModel().setValue("meetingrecper", null, i);
                }else {
                    Long meetingPerNum = getModel().getDataEntity().getLong("meetingpernum");
                    Long meetingRecNum = entry.getLong("meetingrecnum");
                    // Rows whose votes exceed attendees collect an error message and keep their
                    // current ratio; the other rows are still recalculated.
                    if(meetingRecNum > meetingPerNum){
                        errorList.add(entry.getString("meetname")+"：参会人数需大于等于会议推荐得票数。");
                    }else if (Long.valueOf(0).compareTo(meetingPerNum) == 0){
                        getModel().setValue("meetingrecper", 0, i);
                    }else {
                        // Ratio is votes divided by attendees, rounded half-up to 3 decimals.
                        // Example: 7 of 9 gives 0.7777… which becomes 0.778.
                        BigDecimal meetingRecPer = new BigDecimal(meetingRecNum).divide(new BigDecimal(meetingPerNum), 3,RoundingMode.HALF_UP);
                        getModel().setValue("meetingrecper", meetingRecPer, i);
                    }
                }
            }
            // One error shows a notification, and several errors open a result form listing each
            // bill. In both cases the attendee count is cleared and the error time is stamped.
            if(errorList.size() == 1){
                getModel().setValue(propName,null);
                getView().showErrorNotification(errorList.get(0));
                setErrorTime();
            }else if(errorList.size() > 1){
                getModel().setValue(propName,null);
                FormShowParameter showParameter = GenerateFormShowParamUtils.generateBosOperationResultFormShowParam("参会人数需大于等于会议推荐得票数。", errorList, false);
                getView().showForm(showParameter);
                setErrorTime();
            }
        }

        if(HRStringUtils.equals(propName, "meetingrecnum")){
            ChangeData[] changeSet = e.getChangeSet();
            // The first change entry supplies the edited meeting row's index.
            ChangeData changeData = changeSet[0];
            int changeRowIndex = changeData.getRowIndex();
            // A row's ratio needs both the header attendee count and the row's own vote count; if
            // either is null, the ratio is cleared.
            if(null == getModel().getDataEntity().get("meetingpernum") || null == ((DynamicObject) meetEntryEntity.get(changeRowIndex)).get("meetingrecnum")){
                getModel().setValue("meetingrecper", null, changeRowIndex);
                return;
            }
            Long meetingPerNum = getModel().getDataEntity().getLong("meetingpernum");
            Long meetingRecNum = ((DynamicObject) meetEntryEntity.get(changeRowIndex)).getLong("meetingrecnum");
            // Too many votes: the error is shown, the time stamped and the just-entered vote
            // cleared, and the ratio is left untouched. Example: 12 votes with 10 attendees is
            // rejected, while 3 of 10 gives 0.300.
            if(meetingRecNum > meetingPerNum){
                getView().showErrorNotification(
                        ResManager.loadKDString("参会人数需大于等于会议推荐得票数。", "DemRecPreFormPlugin_2",
                                "sihc-soecadm-formplugin"));
                setErrorTime();
                getView().getModel().setValue(propName,null,changeRowIndex);
                return;
            }else if (Long.valueOf(0).compareTo(meetingPerNum) == 0){
                getModel().setValue("meetingrecper", 0, changeRowIndex);
            }else {
                BigDecimal meetingRecPer = new BigDecimal(meetingRecNum).divide(new BigDecimal(meetingPerNum), 3,RoundingMode.HALF_UP);
                getModel().setValue("meetingrecper", meetingRecPer, changeRowIndex);
            }
        }

        DynamicObjectCollection talkEntryEntity = getModel().getEntryEntity("talkentryentity");
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        int changeRowIndex = changeData.getRowIndex();
        // Talk ratios use the row's own talk count and vote count, unlike meeting ratios, which
        // share the header count. Example: 2 of 3 gives 0.667; 4 of 3 is rejected and the edited
        // field is cleared.
        if(HRStringUtils.equals(propName, "talkpernum") || HRStringUtils.equals(propName, "talkrecnum")){
            if(null == ((DynamicObject) talkEntryEntity.get(changeRowIndex)).get("talkpernum") || null == ((DynamicObject) talkEntryEntity.get(changeRowIndex)).get("talkrecnum")){
                getModel().setValue("talkrecper", null, changeRowIndex);
                return;
            }
            Long talkPerNum = ((DynamicObject) talkEntryEntity.get(changeRowIndex)).getLong("talkpernum");
            Long talkRecNum = ((DynamicObject) talkEntryEntity.get(changeRowIndex)).getLong("talkrecnum");
            if(talkRecNum > talkPerNum){
                getView().showErrorNotification(
                        ResManager.loadKDString("谈话人数需大于等于谈话推荐得票数。", "DemRecPreFormPlugin_2",
                                "sihc-soecadm-formplugin"));
                setErrorTime();
                getView().getModel().setValue(propName,null,changeRowIndex);
                return;
            }else if (Long.valueOf(0).compareTo(talkPerNum) == 0){
                getModel().setValue("talkrecper", 0, changeRowIndex);
            }else {
                BigDecimal talkRecPer = new BigDecimal(talkRecNum).divide(new BigDecimal(talkPerNum), 3,RoundingMode.HALF_UP);
                getModel().setValue("talkrecper", talkRecPer, changeRowIndex);
            }
        }

        if(HRStringUtils.equals(propName, "demrectypemeet") || HRStringUtils.equals(propName, "demrectypetalk")){
            boolean demrecTypeMeet = (boolean) getModel().getValue("demrectypemeet");
            boolean demrecTypeTalk = (boolean) getModel().getValue("demrectypetalk");

            // confirmCallBack sets this flag just before re-ticking a box after Cancel. The
            // resulting change event is swallowed here and the flag reset, so the user is not
            // prompted again and no data is cleared.
            boolean isPopCancelOp = HRStringUtils.equals("true",getPageCache().get("isPopCancelOp"));
            if(isPopCancelOp ){
                getPageCache().put("isPopCancelOp","false");
                return;
            }
            // Unticking the meeting type only prompts; clearing happens in confirmCallBack once
            // the user confirms.
            if(!demrecTypeMeet && HRStringUtils.equals(propName, "demrectypemeet")){
                getView().showConfirm(ResManager.loadKDString("取消勾选后，将同步清空会议推荐信息，确定要取消吗？",
                        "DemrecInputMultiPlugin_0", "sihc-soecadm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("demrecTypeMeetCancel"));
                return;
            }

            if(!demrecTypeTalk && HRStringUtils.equals(propName, "demrectypetalk")){
                getView().showConfirm(ResManager.loadKDString("取消勾选后，将同步清空谈话推荐信息，确定要取消吗？",
                        "DemrecInputMultiPlugin_1", "sihc-soecadm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("demrecTypeTalkCancel"));
                return;
            }
            // Reached when a box is ticked. Visibility is recalculated, and data of any type still
            // unticked is cleared again.
            initDemrecType(demrecTypeMeet,demrecTypeTalk);
        }

    }

    /**
     * 提示框
     *
     * @param messageBoxClosedEvent 确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("demrecTypeMeetCancel".equals(callBackId)) {
            // When confirmed, the box is already unticked in the model, so the current values are
            // read and applied as they stand.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                boolean demrecTypeMeet = (boolean) getModel().getValue("demrectypemeet");
                boolean demrecTypeTalk = (boolean) getModel().getValue("demrectypetalk");
                initDemrecType(demrecTypeMeet,demrecTypeTalk);
            }
            if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                // The flag must be set before setValue, because setValue raises the change event
                // that propertyChanged checks.
                getPageCache().put("isPopCancelOp","true");
                getModel().setValue("demrectypemeet",true);
            }
            return;
        }

        if ("demrecTypeTalkCancel".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                boolean demrecTypeMeet = (boolean) getModel().getValue("demrectypemeet");
                boolean demrecTypeTalk = (boolean) getModel().getValue("demrectypetalk");
                initDemrecType(demrecTypeMeet,demrecTypeTalk);
            }
            if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                getPageCache().put("isPopCancelOp","true");
                getModel().setValue("demrectypetalk",true);
            }
        }
    }

    /**
     * Dem rec type init
     *
     * @param demrecTypeMeet 是否会议推荐
     * @param demrecTypeTalk 是否谈话推荐
     */
    private void initDemrecType(boolean demrecTypeMeet,boolean demrecTypeTalk){
        // The four branches cover every combination of the two flags; each panel is shown only
        // when its type is ticked.
        if(demrecTypeMeet && !demrecTypeTalk){
            this.getView().setVisible(false,"talkinfoflexpanelap");
            this.getView().setVisible(true,"meetinfoflexpanelap");
        }
        if(!demrecTypeMeet && demrecTypeTalk){
            this.getView().setVisible(true,"talkinfoflexpanelap");
            this.getView().setVisible(false,"meetinfoflexpanelap");
        }
        if(demrecTypeMeet && demrecTypeTalk){
            this.getView().setVisible(true,"talkinfoflexpanelap");
            this.getView().setVisible(true,"meetinfoflexpanelap");
        }
        if(!demrecTypeMeet && !demrecTypeTalk){
            this.getView().setVisible(false,"talkinfoflexpanelap");
            this.getView().setVisible(false,"meetinfoflexpanelap");
        }
        // Dropping the meeting type clears the header meeting fields and every row's votes and
        // ratio, then removes every file from the meeting attachment panel.
        if(!demrecTypeMeet){
            getModel().setValue("meetingtheme",null);
            getModel().setValue("meetingdate",null);
            getModel().setValue("meetinglocation",null);
            getModel().setValue("meetingpernum",null);
            DynamicObjectCollection meetEntryEntityCol = getModel().getEntryEntity("meetentryentity");

            for (int i = 0; i < meetEntryEntityCol.size(); i++) {
                getModel().setValue("meetingrecnum",null,i);
                getModel().setValue("meetingrecper",null,i);
            }
            AttachmentPanel meetingAttachmentPanel = this.getControl("meetingattachmentpanel");
            List<Map<String, Object>> attachmentData = meetingAttachmentPanel.getAttachmentData();
            attachmentData.stream().forEach(attachment -> {
                meetingAttachmentPanel.remove(attachment);
            });
        }
        // Dropping the talk type clears each row's counts and ratio and removes the attachments
        // already stored for that bill under talkattachmentpanel.
        if(!demrecTypeTalk){
            DynamicObjectCollection talkEntryEntityCol = getModel().getEntryEntity("talkentryentity");

            for (int i = 0; i < talkEntryEntityCol.size(); i++) {
                getModel().setValue("talkpernum",null,i);
                getModel().setValue("talkrecnum",null,i);
                getModel().setValue("talkrecper",null,i);
                Long id = ((DynamicObject) talkEntryEntityCol.get(i)).getLong("talkdemrec");
                List<Map<String, Object>> oldAttachments = AttachmentServiceHelper.getAttachments("soecadm_demrec", id, "talkattachmentpanel");
                oldAttachments.forEach(attachmentMaps -> {
                    oldAttachments.forEach(oldAttachment ->{
                        AttachmentServiceHelper.remove("soecadm_demrec",id,oldAttachment.get("uid"));
                    });
                });
            }
            // Also deletes the talk attachments held for this page id, which afterDoOperation
            // would otherwise transfer to the bills.
            SoeCadmMaintainAttachUtils.deleteAttach(getView().getPageId(), "soecadm_demrec","talkattachmentpanel");
        }
    }

    /**
     * The grid control is looked up under the same key as its entry entity.
     */
    private EntryGrid getEntryGrid(String entryEntity) {
        return this.getControl(entryEntity);
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        // Only the operation column reacts; it opens attachment maintenance for the bill in the
        // clicked talk row.
        if (fieldKey.equals("operationcolumnap")) {
            SoeCadmMaintainAttachUtils.openForm(getView(), getEntryRowBillId(evt.getRow()), "soecadm_demrec","talkattachmentpanel");
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * The row index is taken from the talk grid's current entry data, and the bill id comes from
     * that row's talkdemrec field.
     */
    private Object getEntryRowBillId(int row) {
        DynamicObject dataEntity = getEntryGrid("talkentryentity").getEntryData().getDataEntitys()[row];
        return dataEntity.get("talkdemrec");
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        EntryGrid entryGrid = this.getView().getControl("resentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // At least one row must be selected in the result entry; otherwise a tip is shown and the
        // event is cancelled.
        if (selectRows.length == 0) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "MotionPreFormPlugin_4", "sihc-soecadm-formplugin"));
            beforeShowTipsEvent.setCancel(true);
        }

        Map<String, Object> custom = new HashMap<>(16);
        // The tip event carries the operation key "drbatchfill" in its parameter map.
        custom.put("op_key", "drbatchfill");
        beforeShowTipsEvent.setParamsMap(custom);
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }
}
