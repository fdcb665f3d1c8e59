/*
 * Drives the editing form of a democratic recommendation bill, where meeting, talk and result
 * cards are child views hosted in three flex panels. Before binding, it rebuilds those child cards
 * from the bill's entry collections and hides the meeting and talk panels when their checkboxes
 * are off. Editing the meeting participant count recomputes each candidate's meeting ratio in
 * every cached meeting child view, and rejects counts smaller than a candidate's votes. Unchecking
 * a recommendation type asks for confirmation first, and a page-cache flag keeps the restored
 * checkbox from being handled twice. Save and complete are cancelled right after such an error,
 * and after they succeed the bill is submitted, pushed down or refreshed.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;
import kd.sihc.soecadm.business.domain.pre.PreDomainService;
import kd.sihc.soecadm.business.formservice.apprempre.DemRecPreService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.apprempre.DemRecPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.task.motion.MotionPushDownTask;
import kd.sihc.soecadm.common.constants.demrecpre.DemRecPreConstants;
import kd.sihc.soecadm.common.enums.appremreg.MotionTypeEnum;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.GenerateFormShowParamUtils;

/**
 * desc: 民主推荐表单插件
 */
public class DemRecPreFormPlugin extends AbstractFormPlugin implements DemRecPreConstants{
    /**
     * Service singletons are obtained once from ServiceFactory and shared by every plugin
     * instance, so they must hold no per-form state.
     */
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);
    private static final DemRecPreService DEMRECPRE_SERVICE = ServiceFactory.getService(DemRecPreService.class);
    private static final DemRecPreQueryService DEMRECPRE_QUERY_SERVICE = ServiceFactory.getService(DemRecPreQueryService.class);
    /**
     * Page-cache key that holds "true" only between a cancelled uncheck and the next meeting or
     * talk checkbox change, which consumes it and resets it to "false".
     */
    private static final String CACHEKEY_ISPOPCANCELOP = "isPopCancelOp";
    /**
     * Callback ids for the two confirmation boxes, matched in confirmCallBack to tell the meeting
     * and talk cases apart.
     */
    private static final String CALLBACKID_DEMRECTYPEMEETCANCEL = "demrecTypeMeetCancel";
    private static final String CALLBACKID_DEMRECTYPETALKCANCEL = "demrecTypeTalkCancel";
    /**
     * Meeting header fields set to null when meeting recommendation is unchecked.
     */
    private static final String [] DEMREC_TYPE_CLEAR_FIELDS = {"meetingtheme","meetingdate","meetinglocation","meetingpernum"};
    private static final MotionPushDownTask MOTION_PUSH_DOWN_TASK = ServiceFactory.getService(MotionPushDownTask.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //设置时间标签
        MOTIONPRE_SERVICE.setTimeLable(this.getView());
        // Any child cards already in each panel are removed before being rebuilt, so a rebind does
        // not stack duplicate cards. Each panel is paired with the page-cache key that stores its
        // child views.
        DEMRECPRE_SERVICE.deleteChildCard(this.getView(),"mflexpanelap", "cache_decrecm_child_view");
        DEMRECPRE_SERVICE.deleteChildCard(this.getView(),"tflexpanelap", "cache_decrect_child_view");
        DEMRECPRE_SERVICE.deleteChildCard(this.getView(),"rflexpanelap", "cache_decrecr_child_view");

        // The checkboxes only control panel visibility here; cards are still built for hidden
        // panels, so re-checking a box only has to show the panel again.
        boolean demRecTypeTalk = (boolean) this.getView().getModel().getValue("demrectypetalk");
        boolean demRecTypeMeet = (boolean)this.getView().getModel().getValue("demrectypemeet");
        if (!demRecTypeMeet ) {
            this.getView().setVisible(Boolean.FALSE, "meetflex");
        }
        // Each card entry row is shown as a child form inside its panel, and the child page ids
        // are stored under the given cache key, which propertyChanged later reads back.
        DynamicObjectCollection entryMeetCard = this.getModel().getDataEntity(true).getDynamicObjectCollection("soecadm_meetrecpjcard");
        MOTIONPRE_SERVICE.initFlexFormShow(this.getView(), entryMeetCard, "mflexpanelap", "soecadm_meetrecpjcard", "cache_decrecm_child_view");

        if (!demRecTypeTalk) {
            this.getView().setVisible(Boolean.FALSE,"talkflex");
        }
        DynamicObjectCollection entryTalkCard = this.getModel().getDataEntity(true).getDynamicObjectCollection("soecadm_talkrecpjcard");
        MOTIONPRE_SERVICE.initFlexFormShow(this.getView(), entryTalkCard, "tflexpanelap", "soecadm_talkrecpjcard", "cache_decrect_child_view");

        DynamicObjectCollection entryRecCard = this.getModel().getDataEntity(true).getDynamicObjectCollection("soecadm_recrescard");
        MOTIONPRE_SERVICE.initFlexFormShow(this.getView(), entryRecCard,"rflexpanelap", "soecadm_recrescard", "cache_decrecr_child_view");
    }

    @Override
    @ExcludeGeneratedReport
    public void propertyChanged(PropertyChangedArgs args){
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // A new participant count recalculates every candidate's meeting ratio as votes divided by
        // participants, rounded HALF_UP to 3 places. For example, 7 of 20 gives 0.350 and 2 of 3
        // gives 0.667.
        if (HRStringUtils.equals(propName,"meetingpernum") ) {
            List<String> errorList = new ArrayList<>(8);
            IPageCache pageCache = this.getView().getPageCache();
            // The cached JSON is a map whose keys are the page ids of the meeting child views, and
            // each child view is fetched by its id. A child with no candidate rows is skipped.
            String meetCache = pageCache.get("cache_decrecm_child_view");
            Map<String,String> cacheMMap = SerializationUtils.fromJsonString(meetCache, Map.class);
            for(String pageId : cacheMMap.keySet()) {
                IFormView view = this.getView().getView(pageId);
                DynamicObjectCollection perEntry = view.getModel().getDataEntity(true).getDynamicObjectCollection("mrecsubentry");
                String motionType = view.getModel().getDataEntity(true).getString("mmotiontypemode");
                if (ObjectUtils.isEmpty(perEntry)) {
                    continue;
                }
                for (DynamicObject object : perEntry) {
                    // Candidates without a vote count keep their ratio as it is.
                    if (object.get("meetingrecnum") == null) {
                        continue;
                    }
                    // A participant count of zero clears the ratio instead of dividing by zero.
                    if (this.getModel().getDataEntity().getInt("meetingpernum") == 0) {
                        object.set("meetingrecper",null);
                        continue;
                    }
                    int meetRecNum = object.getInt("meetingrecnum");
                    int meetPerNum =this.getModel().getDataEntity().getInt("meetingpernum");
                    // If votes exceed participants, the ratio is left unchanged and an error is
                    // recorded. The error is prefixed with the position, standard position, job or
                    // cadre-category name, chosen by the child's motion type; other motion types
                    // add no error.
                    if (meetRecNum > meetPerNum) {
                        if (MotionTypeEnum.MOTION_TYPE_POSITION.getKey().equals(motionType)) {
                            errorList.add(view.getModel().getDataEntity(true).getString("mposition.name")+ " " + object.getString("mappremperson.name")+"：参会人数需大于等于会议推荐得票数。");
                        } else if (MotionTypeEnum.MOTION_TYPE_STPOSITION.getKey().equals(motionType)) {
                            errorList.add(view.getModel().getDataEntity(true).getString("mstposition.name")+ " " + object.getString("mappremperson.name")+"：参会人数需大于等于会议推荐得票数。");
                        } else if (MotionTypeEnum.MOTION_TYPE_JOB.getKey().equals(motionType)) {
                            errorList.add(view.getModel().getDataEntity(true).getString("mjob.name")+ " " + object.getString("mappremperson.name")+"：参会人数需大于等于会议推荐得票数。");
                        } else if (MotionTypeEnum.MOTION_TYPE_CADRECATEGORY.getKey().equals(motionType)) {
                            errorList.add(view.getModel().getDataEntity(true).getString("mcadrecategory.name")+ " " + object.getString("mappremperson.name")+"：参会人数需大于等于会议推荐得票数。");
                        }
                    } else {
                        if (this.getModel().getDataEntity().getInt("meetingpernum") == 0) {
                            object.set("meetingrecper",0);
                        } else {
                            BigDecimal meetingRecPer = new BigDecimal(meetRecNum).divide(new BigDecimal(this.getModel().getDataEntity().getInt("meetingpernum")), 3, RoundingMode.HALF_UP);
                            object.set("meetingrecper",meetingRecPer);
                        }
                    }
                }
                // The edited child entry is refreshed, and the child's actions are sent through
                // this parent view so the client redraws it.
                view.updateView("mrecsubentry");
                this.getView().sendFormAction(view);
            }
            // With any errors the participant count is set back to null. One error is shown as a
            // notification and several as a result list form, and in both cases the error time is
            // stamped so a save that follows at once is blocked.
            if (errorList.size() == 1) {
                this.getView().getModel().setValue(propName,null);
                this.getView().showErrorNotification(errorList.get(0));
                setErrorTime();
                //其他情况：错误信息为多条，展示错误列表
            } else if(errorList.size() > 1)  {
                this.getView().getModel().setValue(propName,null);
                FormShowParameter showParameter = GenerateFormShowParamUtils.generateBosOperationResultFormShowParam("参会人数需大于等于会议推荐得票数。",errorList,false);
                this.getView().showForm(showParameter);
                setErrorTime();
            }
        } else if (HRStringUtils.equals(propName, "demrectypemeet")) {
            boolean demRecTypeMeet = (boolean) this.getModel().getValue("demrectypemeet");
            // The flag is set when the user cancels an uncheck and confirmCallBack re-checks the
            // box. That programmatic change is ignored here once, and the flag is reset.
            boolean isPopCancelOp = HRStringUtils.equals("true", this.getPageCache().get(CACHEKEY_ISPOPCANCELOP));
            if(isPopCancelOp){
                this.getPageCache().put(CACHEKEY_ISPOPCANCELOP, "false");
                return;
            }
            //弹框显示
            if (!demRecTypeMeet && HRStringUtils.equals(propName, "demrectypemeet")) {
                this.getView().showConfirm(ResManager.loadKDString("取消勾选后，将同步清空会议推荐信息，确定要取消吗？","DemRecPreFormPlugin_0", "sihc-soecadm-formplugin") , MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_DEMRECTYPEMEETCANCEL));
                return;
            }
            initDemRecType(demRecTypeMeet,"0");
        } else if (HRStringUtils.equals(propName, "demrectypetalk")){
            boolean demRecTypeTalk = (boolean) this.getModel().getValue("demrectypetalk");
            boolean isPopCancelOp = HRStringUtils.equals("true", this.getPageCache().get(CACHEKEY_ISPOPCANCELOP));
            if(isPopCancelOp){
                this.getPageCache().put(CACHEKEY_ISPOPCANCELOP, "false");
                return;
            }

            if(!demRecTypeTalk && HRStringUtils.equals(propName, "demrectypetalk")){
                this.getView().showConfirm(ResManager.loadKDString("取消勾选后，将同步清空谈话推荐信息，确定要取消吗？","DemRecPreFormPlugin_1", "sihc-soecadm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_DEMRECTYPETALKCANCEL));
                return;
            }
            initDemRecType(demRecTypeTalk,"1");
        }
    }


    /**
     * Records the current epoch milliseconds under "errortime" in the page cache, for
     * checkoutErrorTime to read.
     */
    private void setErrorTime() {
        Date date = new Date();
        this.getPageCache().put("errortime", String.valueOf(date.getTime()));
    }

    /**
     * Returns true only if an error was stamped less than 500 ms ago. For example, an error at
     * 1000 and a save at 1300 gives 300 < 500, so the save is cancelled. The stamp is removed on
     * every read, so a second check returns false.
     */
    private boolean checkoutErrorTime() {
        String errortimeString = this.getPageCache().get("errortime");
        if (HRStringUtils.isNotEmpty(errortimeString)) {
            this.getPageCache().remove("errortime");
            long errorTime = Long.parseLong(errortimeString);
            Date date = new Date();
            long time = date.getTime();
            return time - errorTime < 500;
        }
        return false;
    }


    @ExcludeGeneratedReport
    private void initDemRecType(boolean demRecType, String key) {
        if("0".equals(key)){
            if(!demRecType){
                Arrays.stream(DEMREC_TYPE_CLEAR_FIELDS).forEach(field -> this.getView().getModel().setValue(field,null));
                this.getView().setVisible(false, "meetflex");

            }else {
                this.getView().setVisible(true, "meetflex");
                DEMRECPRE_SERVICE.addPer(this.getView(),"soecadm_meetrecpjcard", "cache_decrecm_child_view", "m");
            }
        }else{
            if(!demRecType){
                this.getView().setVisible(false,"talkflex");
            }else {
                this.getView().setVisible(true,"talkflex");
                DEMRECPRE_SERVICE.addPer(this.getView(), "soecadm_talkrecpjcard", "cache_decrect_child_view", "t");
            }
        }
        DEMRECPRE_SERVICE.deletePersonsWhenUnselectDemRecType(this.getView(), DEMRECPRE_SERVICE.getDemRecType(this.getView()));
    }

    @ExcludeGeneratedReport
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes applies the uncheck with the value already in the model, which is false. Cancel must
        // store the flag before re-checking the box, because setValue raises propertyChanged again
        // and that handler has to see the flag.
        if(CALLBACKID_DEMRECTYPEMEETCANCEL.equals(callBackId)){
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                boolean demRecTypeMeet = (boolean) this.getModel().getValue("demrectypemeet");
                initDemRecType(demRecTypeMeet,"0");
            }
            if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put(CACHEKEY_ISPOPCANCELOP,"true");
                this.getModel().setValue("demrectypemeet", true);
            }
        }
        if(CALLBACKID_DEMRECTYPETALKCANCEL.equals(callBackId)){
            if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                boolean demRecTypeTalk = (boolean)this.getModel().getValue("demrectypetalk");
                initDemRecType(demRecTypeTalk,"1");
            }
            if(MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())){
                this.getPageCache().put(CACHEKEY_ISPOPCANCELOP,"true");
                this.getModel().setValue("demrectypetalk", true);
            }
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        // 校验验证
        if (HRStringUtils.equals(key,"save")){
            // Save reloads the stored bill by id, so the status check uses the saved status and
            // not the form's. Only status "A" may be saved, matching the message.
            DynamicObject demRecPre = DEMRECPRE_QUERY_SERVICE.queryDynamicObjectByFilter(new QFilter("id", "=",this.getView().getModel().getValue("id")));
            if (!"A".equals(demRecPre.getString("demrecstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅待处理的单据允许保存。", "DemRecPreFormPlugin_2", "sihc-soecadm-formplugin"));
                args.setCancel(true);
                return;
            }
            // Cancels a save that fires immediately after a rejected participant count. The count
            // was just cleared, so saving at that moment would lose the user's attention to the
            // error.
            if(checkoutErrorTime()){
                args.setCancel(true);
                return;
            }
            // Entry data is prepared, numeric sub-entry fields are normalised, and process status
            // is set before the save runs, in that order.
            DEMRECPRE_SERVICE.initEntryDataBeforeSave(this.getView());
            DynamicObjectCollection meetObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("soecadm_meetrecpjcard");
            DynamicObjectCollection talkObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("soecadm_talkrecpjcard");
            dealMeetRecNum(meetObjects, talkObjects);

            MOTIONPRE_SERVICE.setProcessStatusBeforeSaveOrSubmit(this.getModel().getDataEntity(true),"soecadm_demrecpre");
        } else if (HRStringUtils.equals(key, "btn_compl")) {
            // Complete repeats the preparation without the status check, then marks the model
            // unchanged.
            if(checkoutErrorTime()){
                args.setCancel(true);
                return;
            }
            DEMRECPRE_SERVICE.initEntryDataBeforeSave(this.getView());
            DynamicObjectCollection meetObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("soecadm_meetrecpjcard");
            DynamicObjectCollection talkObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("soecadm_talkrecpjcard");
            dealMeetRecNum(meetObjects, talkObjects);
            this.getModel().setDataChanged(false);

        }
    }

    /**
     * Walks the meeting and talk cards' candidate rows. Each numeric field that is null is set to
     * 0 and then back to null, so its final value stays null but the field has been assigned
     * through set. Null or empty collections are skipped.
     */
    public void dealMeetRecNum(DynamicObjectCollection meetObjects, DynamicObjectCollection talkObjects) {
        if (CollectionUtils.isNotEmpty(meetObjects)) {
            for (DynamicObject dynamicObject : meetObjects){
                DynamicObjectCollection subEntry = dynamicObject.getDynamicObjectCollection("mrecsubentry");
                if (CollectionUtils.isNotEmpty(subEntry)) {
                    for (DynamicObject object : subEntry) {
                        if (object.get("meetingrecnum") == null) {
                            object.set("meetingrecnum", 0);
                            object.set("meetingrecnum", null);
                        }
                        if (object.get("meetingrecper") == null) {
                            object.set("meetingrecper", 0);
                            object.set("meetingrecper", null);
                        }
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(talkObjects)) {
            for (DynamicObject dynamicObject : talkObjects){
                DynamicObjectCollection subEntry = dynamicObject.getDynamicObjectCollection("trecsubentry");
                if (CollectionUtils.isNotEmpty(subEntry)) {
                    for (DynamicObject object : subEntry) {
                        if (object.get("talkpernum") == null) {
                            object.set("talkpernum", 0);
                            object.set("talkpernum", null);
                        }
                        if (object.get("talkrecnum") == null) {
                            object.set("talkrecnum", 0);
                            object.set("talkrecnum", null);
                        }
                        if (object.get("talkrecper") == null) {
                            object.set("talkrecper", 0);
                            object.set("talkrecper", null);
                        }
                    }
                }
            }
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing operation result counts as failure.
        boolean resultTrue = operationResult != null && operationResult.isSuccess();
        // On a successful complete the bill is submitted, then the push-down rule task for the
        // recommendation map code is dispatched with the current bill.
        if ("btn_compl".equals(operateKey) && resultTrue) {
            this.getView().invokeOperation("submit");
            MOTION_PUSH_DOWN_TASK.dispatchRuleTask(MapNumEnum.APP_DEM_APPREM_MAP.getCode(), null,this.getView().getModel().getDataEntity(true));
        } else if ("save".equals(operateKey) && resultTrue) {
            // Handles and process status are saved only when the save succeeded.
            PreDomainService.attachHandle(this.getModel().getDataEntity(true));
            // The process record is queried and saved for this bill's entity after the save; the
            // form is then refreshed to show the stored data.
            MOTIONPRE_SERVICE.queryAndSaveProcessAfterSaveOrSubmit(this.getModel().getDataEntity(true),"soecadm_demrecpre");
            this.getView().invokeOperation("refresh");
        } else if ("submit".equals(operateKey)) {
            // The submit branch does not check success. It hides the default message, sets the
            // title to the bill number, switches the form to view mode and refreshes it.
            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
            String caption = ResManager.loadKDString("民主推荐-%s", "DemRecPreListPlugin_0=", "sihc-soecadm-formplugin", this.getModel().getValue("billno"));
            this.getView().setFormTitle(new LocaleString(caption));
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
    }
}
