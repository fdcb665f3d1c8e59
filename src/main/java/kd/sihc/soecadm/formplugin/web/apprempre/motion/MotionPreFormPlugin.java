/*
 * Backs the motion pre-form bill: it limits pickers for appointment type and reason group,
 * rebuilds the regular and meeting card panels each time data binds, and validates save and
 * presubmit before they run. A successful presubmit first invokes save carrying
 * FLAG_SAVE_VARIABLE_KEY, then either opens the subcommittee page (motiontype "1") or invokes
 * submit carrying FLAG_SUBMIT_VARIABLE_KEY and pushes a downstream bill. The save and submit
 * branches of afterDoOperation check for those flags to hide the default message or to close the
 * form. Picker and confirm dialogs return through closedCallBack and confirmCallBack, keyed by
 * their callback ids. Page-cache keys "cache_child_view", "cache_meet_child_view" and
 * "cache_meet_cancel" carry state between these events.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.enums.cert.HRCertPromptInfoTypeEnum;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.business.domain.pre.PreDomainService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.task.motion.MotionPushDownTask;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;
import kd.sihc.soecadm.common.enums.appremreg.MotionTypeEnum;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this instance to the four
 * picker fields, and beforeF7Select then receives their events.
 */
public class MotionPreFormPlugin extends AbstractFormPlugin implements MotionPreConstants, BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(MotionPreFormPlugin.class);

    /**
     * Container key for the regular motion cards; passed to initFlexFormShow and
     * pjcChooseCallbackShow together with its meeting counterpart below.
     */
    private static final String DYN_PJ_FLEX_PANELAP = "dynpjflexpanelap";
    private static final String DYN_MEET_FLEX_PANELAP = "mdynpjflexpanelap";
    /**
     * OperateOption variable names set by the presubmit chain. The afterDoOperation branches only
     * test whether a name is present (containsVariable), so the "1" stored under it is never read.
     */
    private static final String  FLAG_SAVE_VARIABLE_KEY = "saveVariableKey";
    private static final String  FLAG_SUBMIT_VARIABLE_KEY = "submitVariableKey";

    /**
     * Static services shared by every instance of this plugin; every call passes the current view
     * or entity, so no form state is held in these fields.
     */
    private static final MotionPushDownTask MOTION_PUSH_DOWN_TASK =ServiceFactory.getService(MotionPushDownTask.class);
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // These four button keys are dispatched in click() to the matching picker opener.
        this.addClickListeners("btnadd","addposition","addstposition","addjob");//add

        // The regular and meeting variants of both fields register the same listener;
        // beforeF7Select groups them by name, so both variants get the same filter.
        BasedataEdit appointType = (BasedataEdit)this.getView().getControl("rappointtype");//任免类型
        appointType.addBeforeF7SelectListener(this);

        BasedataEdit mAppointType = (BasedataEdit)this.getView().getControl("mrappointtype");//任免类型
        mAppointType.addBeforeF7SelectListener(this);

        BasedataEdit reasonGroup = (BasedataEdit)this.getView().getControl("rapptreasongroup");//事由分组
        reasonGroup.addBeforeF7SelectListener(this);

        BasedataEdit mReasonGroup = (BasedataEdit)this.getView().getControl("mrapptreasongroup");//事由分组
        mReasonGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        // Only a new bill gets this caption; forms opened in other statuses keep their configured
        // caption.
        if (formShowParameter.getStatus().equals(OperationStatus.ADDNEW)){
            formShowParameter.setCaption(ResManager.loadKDString("新增动议","MotionPreFormPlugin_0", "sihc-soecadm-formplugin"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject){
        super.afterCreateNewData(eventObject);
        Object source = eventObject.getSource();
        // The context variable is compared with the string "true", so only that exact string value
        // triggers the cleanup.
        Object isChangingMainOrg = ((BillModel)source).getContextVariable("isChangingMainOrg");
            if("true".equals(isChangingMainOrg)){
                //清理所有子卡片
                MOTIONPRE_SERVICE.deleteAllChildCard(getView());
                //清除常规卡片缓存
                getPageCache().remove("cache_child_view");
                //清除会议卡片缓存
                getPageCache().remove("cache_meet_child_view");
            }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // The certificate count check runs only for new bills. It shows a tip only when the call
        // succeeded and its result differs from the NORMAL name, and it never blocks the form.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            SIHCCertApplicationServiceImpl certApplicationService = (SIHCCertApplicationServiceImpl)kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(SIHCCertApplicationServiceImpl.class);
            CertResDTO<String> certResDTO = certApplicationService.verifyCertCount(appId, this.getView().getEntityId());
            if (certResDTO.getSuccess() && !HRCertPromptInfoTypeEnum.NORMAL.getName().equals(certResDTO.getResult())){
                this.getView().showTipNotification(certResDTO.getMessage());
            }
        }

        //查看模式打开
        Object customParam = this.getView().getFormShowParameter().getCustomParam("openSource");
        // A caller that passes openSource = "openSourceView" gets the view-mode setup before the
        // panels are built below.
        if ("openSourceView".equals(customParam)){
            //以查看模式初始化界面
            MOTIONPRE_SERVICE.initViewModeForm(getView());
        }

        //动议是否上会
        boolean isMotionMeet = (boolean)this.getModel().getValue("ismotionmeet");
        // The meeting panel follows the stored flag here; after that, the ismotionmeet case in
        // propertyChanged and confirmCallBack keep it in step.
        this.getView().setVisible(isMotionMeet,new String[]{"flexmotionmeet"});

        MOTIONPRE_SERVICE.setTimeLable(getView());

        // Deleting first means a second bind, for example after the refresh in the save branch,
        // does not stack duplicate cards on the ones already shown.
        MOTIONPRE_SERVICE.deleteAllChildCard(getView());//清理所有的卡片，便于重新加载

        DynamicObjectCollection entryMotionPJCard = this.getModel().getDataEntity(true).getDynamicObjectCollection("soecadm_motionpjcard");
        // Each row of the entry becomes a child card in the named panel, and its view is recorded
        // under the given cache key. The meeting call below repeats this with the meeting entry,
        // panel and key.
        MOTIONPRE_SERVICE.initFlexFormShow(this.getView(), entryMotionPJCard, DYN_PJ_FLEX_PANELAP, "soecadm_motionpjcard", "cache_child_view");

        DynamicObjectCollection entryMMotionPJCard = this.getModel().getDataEntity(true).getDynamicObjectCollection("soecadm_motmeetpjcard");
        MOTIONPRE_SERVICE.initFlexFormShow(this.getView(), entryMMotionPJCard, DYN_MEET_FLEX_PANELAP, "soecadm_motmeetpjcard", "cache_meet_child_view");

        //根据动议人员设置选人控件的显示或隐藏
        MOTIONPRE_SERVICE.checkAndSetVisibleWithRemPerson(getView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The regular and meeting appointment-type fields share one filter, built by the query
        // service from the argument "2"; the reason-group fields below use their own service with
        // the same argument.
        if ("rappointtype".equals(name) || "mrappointtype".equals(name)){
            //任免类型2
            QFilter appremTypeFilter
                    = (ServiceFactory.getService(AppointTypeQueryService.class))
                    .getAppointTypeFilter("2");
            beforeF7SelectEvent.addCustomQFilter(appremTypeFilter);
        }else if ("rapptreasongroup".equals(name) || "mrapptreasongroup".equals(name)){
            //事由分组2
            QFilter reasonGroupFilter
                    = (ServiceFactory.getService(ApptReasonGroupQueryService.class))
                    .getApptReasonGroupFilter("2");
            beforeF7SelectEvent.addCustomQFilter(reasonGroupFilter);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        // Save and presubmit share the modifier/status check and the entry initialization; only
        // presubmit adds the two checks below.
        if (HRStringUtils.equals(key, "save") || HRStringUtils.equals(key, "presubmit")){
            //校验当前操作人与动议状态
            String checkResult = MOTIONPRE_SERVICE.checkModifierAndStatusWhenSaveOrSubmit(this.getView(),formOperate);
            // Each check returns a message when it fails and an empty string when it passes.
            // Cancelling stops the operation, and the return skips all later steps, including the
            // status update at the end.
            if (!HRStringUtils.isEmpty(checkResult)){//不为空，则为存在报错信息
                this.getView().showTipNotification(checkResult);//提示信息
                args.setCancel(true);
                return;
            }

            // Runs after the modifier check and before the presubmit checks, so the
            // mandatory-field and submit checks see the initialized entry data.
            MOTIONPRE_SERVICE.initEntryDataBeforeSave(this.getView());

            if (HRStringUtils.equals(key, "presubmit")){
                //必录项检查
                String mustInputCheck = MOTIONPRE_SERVICE.mustInputCheck(this.getView());
                if (!HRStringUtils.isEmpty(mustInputCheck)){//不为空，则为存在报错信息
                    this.getView().showTipNotification(mustInputCheck);//提示信息
                    args.setCancel(true);
                    return;
                }
                //提交校验
                String submitCheck = MOTIONPRE_SERVICE.motionSubmitCheck(this.getView());
                if (!HRStringUtils.isEmpty(submitCheck)){//不为空，则为存在报错信息
                    this.getView().showTipNotification(submitCheck);//提示信息
                    args.setCancel(true);
                    return;
                }
            }
            // Reached only when none of the checks above cancelled the operation.
            MOTIONPRE_SERVICE.setProcessStatusBeforeSaveOrSubmit(getModel().getDataEntity(true), "soecadm_motionpre");
        }else if (HRStringUtils.equals(key, "addrperson")){//新增多人（干部）
            // Only the picker opens here; args is not cancelled, so the operation itself still
            // goes ahead. The choice comes back in closedCallBack as "closecallback_employee".
            this.openHrpiEmployeeF7("addrperson");
        }else if (HRStringUtils.equals(key,"meetaddrperson")){// 动议会议参与人-新增多人（干部）
            this.openHrpiEmployeeF7("meetaddrperson");
        }else if (HRStringUtils.equals(key, "batchfill") || HRStringUtils.equals(key, "mbatchfill")){
            // The operation key is passed on so the service can tell the regular batch fill from
            // the meeting one ("mbatchfill").
            MOTIONPRE_SERVICE.openBatchFillPage(getView(),args,key);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result counts as failure, so none of the branches below run for it.
        boolean resultTrue = operationResult != null && operationResult.isSuccess();
        if (HRStringUtils.equals(operateKey, "presubmit") && resultTrue){
            //保存本地动议
            OperateOption operateOption = OperateOption.create();
            // The nested save carries this flag, so its own afterDoOperation pass can hide the
            // "saved" message that would otherwise appear during presubmit.
            operateOption.setVariableValue(FLAG_SAVE_VARIABLE_KEY, "1");
            OperationResult invokeOperation = this.getView().invokeOperation("save", operateOption);
            //保存失败则直接退出当前操作
            if (invokeOperation != null && !invokeOperation.isSuccess()){
                return;
            }
            // Any motiontype other than "1", including null, takes the else path: direct submit
            // followed by push-down.
            if("1".equals(this.getModel().getValue("motiontype"))){
                //常规动议的动议流程
                //动议收集
                boolean showAppRemRegOption = MOTIONPRE_SERVICE.isNeedShowAppRemRegOption(getView());
                // The page returns through closedCallBack as "closecallback_motsubcom", where a
                // "btn_enter" result closes this form.
                MOTIONPRE_SERVICE.openMotSubcomPage(this.getView(), new CloseCallBack(this, "closecallback_motsubcom"), showAppRemRegOption);
                //记录动议处理过程
                MOTIONPRE_SERVICE.queryAndSaveProcessAfterSaveOrSubmit(getModel().getDataEntity(true), "soecadm_motionpre");
            }else {
                //提交当前动议
                OperateOption operateSubmitOption = OperateOption.create();
                // Marks the nested submit, so the submit branch below shows its own success
                // message and closes the form.
                operateSubmitOption.setVariableValue(FLAG_SUBMIT_VARIABLE_KEY, "1");
                OperationResult submitResult = this.getView().invokeOperation("submit", operateSubmitOption);
                // Stops when the result is null or failed, so the push-down below runs only for a
                // submit that succeeded.
                if (submitResult == null || !submitResult.isSuccess()){
                    return;
                }

                //动议提交后下推动议任免登记单
                LOG.info("afterDoOperation presubmit pushDownWhenRemSubmit");
                // This runs after the submit call returns, and only when that submit succeeded.
                MOTION_PUSH_DOWN_TASK.dispatchRuleTask(MapNumEnum.REM_MOT_APPREM_MAP.getCode(), null, this.getView().getModel().getDataEntity(true));
            }
        }else if (HRStringUtils.equals(operateKey, "save") && resultTrue){
            // The operation source is cast to Save, which is how the option set by presubmit (or
            // its absence for a plain save) is read back.
            Save source = (Save)afterDoOperationEventArgs.getSource();
            OperateOption option = source.getOption();
            boolean isSaveVariable = option.containsVariable(FLAG_SAVE_VARIABLE_KEY);
            // Only the message is hidden for a save started by presubmit; the attachment handling,
            // process record and refresh still run for every successful save.
            if (isSaveVariable){ //由待提交引出的保存
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);//不提示保存成功信息
            }
            PreDomainService.attachHandle(getModel().getDataEntity(true));
            MOTIONPRE_SERVICE.queryAndSaveProcessAfterSaveOrSubmit(getModel().getDataEntity(true), "soecadm_motionpre");
            // The refresh reloads the bill, and that bind rebuilds the card panels through
            // beforeBindData.
            this.getView().invokeOperation("refresh");
        }else if (HRStringUtils.equals(operateKey, "submit") && resultTrue){
            Submit source = (Submit)afterDoOperationEventArgs.getSource();
            OperateOption option = source.getOption();
            boolean isSubmitVariable = option.containsVariable(FLAG_SUBMIT_VARIABLE_KEY);
            // When started by presubmit, the success message goes to the main view because this
            // form closes right away. The process record at the end is still written after the
            // close call.
            if (isSubmitVariable){ //由待提交引出的提交
                //显示提交成功，不显示流程信息
                this.getView().getMainView().showSuccessNotification(ResManager.loadKDString("提交成功。", "MotionPreFormPlugin_2", "sihc-soecadm-formplugin"));
                this.getView().sendFormAction(this.getView().getMainView());
                this.getView().close();
            }
            MOTIONPRE_SERVICE.queryAndSaveProcessAfterSaveOrSubmit(getModel().getDataEntity(true), "soecadm_motionpre");
        }else if ("deleteentry".equals(operateKey) || "meetdeleteentry".equals(operateKey)){
            //删除人员后重新设置选人控件的显示或隐藏
            MOTIONPRE_SERVICE.checkAndSetVisibleWithRemPerson(this.getView());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("btnadd".equals(key)){
            //岗位条件点击add按钮
            openCadrecategoryF7();
        }else if ("addposition".equals(key)){
            //岗位明细 岗位点击add按钮
            openPositionF7();
        }else if ("addstposition".equals(key)){
            //岗位明细 标准岗位点击add按钮
            openStPositionF7();
        }else if ("addjob".equals(key)){
            //岗位明细 职位点击add按钮
            openJobF7();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // Both person entries are read for every property change, even though only the
        // appointment-type and reason-group cases use them.
        DynamicObjectCollection rEntryEntity = getModel().getEntryEntity("motionrentry"); //常规动议人员卡片
        DynamicObjectCollection mREntryEntity = getModel().getEntryEntity("mmotionrentry"); //会议动议人员卡片
        switch (name){
            case "rappointtype":
                // Only the first change in the set is used; its row index selects the regular row
                // whose employee is matched.
                int currentRowIndex = args.getChangeSet()[0].getRowIndex();//当前变更的行id
                DynamicObject currentObject = rEntryEntity.size()>0 ? rEntryEntity.get(currentRowIndex) : null;//获取当前卡片的数据
                // An empty regular entry gives 0. Example: if row 2 holds employee record 1001 and
                // type T is chosen, every meeting row with mempposrel id 1001, an empty
                // mrappointtype and misremjob not "0" (null included) is set to T; rows already
                // filled are left alone.
                long empLong = currentObject != null ? currentObject.getLong("empposrel.id") : 0L;

                //查找会议人员卡片中是否存在相同人员，如果存在则自动根据选择的任免类型回写任免类型
                mREntryEntity.stream().filter(entry -> entry.getLong("mempposrel.id") == empLong)//用选人中的员工任职经历主键作为唯一判定依据
                        .filter(entry -> entry.get("mrappointtype") == null && !"0".equals(entry.getString("misremjob"))) //只回写尚未填写且需任免的行
                        .forEach(chooseEmp -> chooseEmp.set("mrappointtype", args.getChangeSet()[0].getNewValue()));

                // Values were set directly on the row objects, so the meeting entry is redrawn to
                // show them; the visibility pass after this updates the meeting picker fields.
                this.getView().updateView("mmotionrentry");
                //更新isRemJob
                MOTIONPRE_SERVICE.checkAndSetVisibleWithRemPersonEntry(getView(), "mmotionrentry", "mrposition", "mrstposition", "mrjob", "mempposrel");
                break;
            case "rapptreasongroup":
                // Same copy-over as the appointment-type case, applied to the reason group and its
                // meeting field mrapptreasongroup.
                int currentRowIndex2 = args.getChangeSet()[0].getRowIndex();//当前变更的行id
                DynamicObject currentObject2 = rEntryEntity.size()>0 ? rEntryEntity.get(currentRowIndex2) : null;//获取当前卡片的数据
                long empLong2 = currentObject2 != null ? currentObject2.getLong("empposrel.id") : 0L;

                //查找会议人员卡片中是否存在相同人员，如果存在则自动根据选择的事由(分组)回写事由(分组)
                mREntryEntity.stream().filter(entry -> entry.getLong("mempposrel.id") == empLong2)//用选人中的员工任职经历主键作为唯一判定依据
                        .filter(entry -> entry.get("mrapptreasongroup") == null && !"0".equals(entry.getString("misremjob"))) //只回写尚未填写且需任免的行
                        .forEach(chooseEmp -> chooseEmp.set("mrapptreasongroup", args.getChangeSet()[0].getNewValue()));

                this.getView().updateView("mmotionrentry");
                //更新isRemJob
                MOTIONPRE_SERVICE.checkAndSetVisibleWithRemPersonEntry(getView(), "mmotionrentry", "mrposition", "mrstposition", "mrjob", "mempposrel");
                break;
            case "motiontype":
            case "motionmethod":
                // Dependent fields are cleared only when an earlier value existed, so the first
                // choice on a blank bill clears nothing.
                if (!HRStringUtils.isEmpty((String)args.getChangeSet()[0].getOldValue())) {
                    MOTIONPRE_SERVICE.dataChangedClearFields(getView(), name);
                }
                break;
            case "participant":// 参与人
                // Example: choosing 101 participants restores the old value with a tip, while
                // choosing exactly 100 is accepted.
                boolean isMore = args.getChangeSet()[0].getNewValue() != null
                        && ((DynamicObjectCollection)args.getChangeSet()[0].getNewValue()).size() > 100;
                if (isMore) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("最多可选择%s位参会人。", "MotionPreFormPlugin_1", "sihc-soecadm-formplugin", 100));
                    // Setting the old value fires this case again; the old value was within the
                    // limit, so that second pass makes no change.
                    this.getModel().setValue("participant", args.getChangeSet()[0].getOldValue());
                }
                break;
            case "isremjob":
                // Any value other than "1" clears the appointment type and reason group of the
                // changed row; a null new value leaves them as they are.
                if (args.getChangeSet()[0].getNewValue() != null && !HRStringUtils.equals("1", args.getChangeSet()[0].getNewValue().toString())) {// 如果“是否任免”不为“1”，则清空任免类型、事由分组
                    this.getModel().setValue("rappointtype", null, args.getChangeSet()[0].getRowIndex());
                    this.getModel().setValue("rapptreasongroup", null, args.getChangeSet()[0].getRowIndex());
                }
                break;
            case "misremjob":
                // Same rule for the meeting entry, clearing the meeting row's own appointment type
                // and reason group.
                if (args.getChangeSet()[0].getNewValue() != null && !HRStringUtils.equals("1", args.getChangeSet()[0].getNewValue().toString())) {// 如果“是否任免”不为“1”，则清空任免类型、事由分组
                    this.getModel().setValue("mrappointtype", null, args.getChangeSet()[0].getRowIndex());
                    this.getModel().setValue("mrapptreasongroup", null, args.getChangeSet()[0].getRowIndex());
                }
                break;
            case "ismotionmeet":
                // A non-empty flag means the change came from confirmCallBack restoring true after
                // a cancel; the flag is removed so the next real change is handled normally, and
                // the return avoids asking again.
                String meetCancelStr = getPageCache().get("cache_meet_cancel");
                if (!HRStringUtils.isEmpty(meetCancelStr)) {
                    getPageCache().remove("cache_meet_cancel");
                    return;
                }
                //动议是否上会改变，
                //为是：显示会议信息卡片，将动议人员带入会议人员卡片
                //为否：提示确认后清除会议信息
                boolean isMotionMeet = (boolean)this.getModel().getValue("ismotionmeet");
                // Unticking only asks; the meeting data stays until the confirm dialog returns
                // with Yes.
                if(!isMotionMeet){
                    //只弹窗确认，具体清除动作在点击确定后处理
                    this.getView().showConfirm(ResManager.loadKDString("取消勾选后，将同步清空动议会议信息，确定要继续吗？", "MotionPreFormPlugin_3", "sihc-soecadm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closecallback_cancel_motionmeet"));
                }else {
                    this.getView().setVisible(Boolean.TRUE,new String[]{"flexmotionmeet"});
                    // Ticking shows the panel right away and copies the motion persons into the
                    // meeting person entry.
                    MOTIONPRE_SERVICE.addMeetEntryPersonsFromMotionAddedPersons(getView());//是否上会由否改为是时，参会人员带出动议人员
                }
                break;
            default:
                break;
        }

    }

    @ExcludeGeneratedReport
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // An empty return, such as a closed picker with no choice, leaves the form unchanged for
        // every callback id.
        if (HRObjectUtils.isEmpty(returnData)){
            return;
        }
        // This label is passed to each certificate check on person selection.
        String optName = ResManager.loadKDString("添加免职人员", "MotionPreFormPlugin_4", "sihc-soecadm-formplugin");
        Boolean posMore;
        int choosePSize;
        switch (closedCallBackEvent.getActionId()){
            case "closecallback_position":
                // The job and standard-position cases repeat this pattern: the count check must
                // pass before the chosen rows become cards. The category case skips the count
                // check because openCadrecategoryF7 already checks it before the picker opens.
                choosePSize = ((ListSelectedRowCollection) returnData).size();
                posMore = MOTIONPRE_SERVICE.checkPosNum(getView(), choosePSize);
                if (posMore) {
                    MOTIONPRE_SERVICE.pjcChooseCallbackShow(getView(), (ListSelectedRowCollection) returnData, DYN_PJ_FLEX_PANELAP, DYN_MEET_FLEX_PANELAP, "soecadm_motionpjcard", "soecadm_motmeetpjcard", MotionTypeEnum.MOTION_TYPE_POSITION);
                }
                break;
            case "closecallback_job":
                int chooseJSize = ((ListSelectedRowCollection) returnData).size();
                Boolean jobMore = MOTIONPRE_SERVICE.checkPosNum(getView(), chooseJSize);
                if (jobMore) {
                    MOTIONPRE_SERVICE.pjcChooseCallbackShow(getView(), (ListSelectedRowCollection) returnData, DYN_PJ_FLEX_PANELAP, DYN_MEET_FLEX_PANELAP, "soecadm_motionpjcard", "soecadm_motmeetpjcard", MotionTypeEnum.MOTION_TYPE_JOB);
                }
                break;
            case "closecallback_stposition":
                int chooseSTSize = ((ListSelectedRowCollection) returnData).size();
                Boolean stPosMore = MOTIONPRE_SERVICE.checkPosNum(getView(), chooseSTSize);
                if (stPosMore) {
                    MOTIONPRE_SERVICE.pjcChooseCallbackShow(getView(), (ListSelectedRowCollection) returnData, DYN_PJ_FLEX_PANELAP, DYN_MEET_FLEX_PANELAP, "soecadm_motionpjcard", "soecadm_motmeetpjcard", MotionTypeEnum.MOTION_TYPE_STPOSITION);
                }
                break;
            case "closecallback_cadrecategory":
                MOTIONPRE_SERVICE.pjcChooseCallbackShow(getView(), (ListSelectedRowCollection) returnData, DYN_PJ_FLEX_PANELAP, DYN_MEET_FLEX_PANELAP, "soecadm_motionpjcard", "soecadm_motmeetpjcard", MotionTypeEnum.MOTION_TYPE_CADRECATEGORY);
                break;
            case "closecallback_employee":
                //校验所选人员的证书
                boolean verifyResult = MOTIONPRE_SERVICE.verifyCertByChooseData(getView(),
                        (ListSelectedRowCollection) returnData, optName, getView().getEntityId());
                // A failed certificate check returns before any row is added, so no selected
                // person is added.
                if (!verifyResult) {
                    return;
                }
                // The regular and meeting person cases differ only in the target entry and person
                // field ("motionrentry"/"empposrel" here, "mmotionrentry"/"mempposrel" below).
                MOTIONPRE_SERVICE.initRemPersonEntryWhenChoosed(getView(), (ListSelectedRowCollection) returnData, "motionrentry", "empposrel");
                MOTIONPRE_SERVICE.checkAndSetVisibleWithRemPerson(getView());
                break;
            case "closecallback_meet_employee":
                //校验所选人员的证书
                boolean verifyMeetResult = MOTIONPRE_SERVICE.verifyCertByChooseData(getView(),
                        (ListSelectedRowCollection) returnData, optName, getView().getEntityId());
                if (!verifyMeetResult) {
                    return;
                }
                MOTIONPRE_SERVICE.initRemPersonEntryWhenChoosed(getView(), (ListSelectedRowCollection) returnData, "mmotionrentry", "mempposrel");
                MOTIONPRE_SERVICE.checkAndSetVisibleWithRemPerson(getView());
                break;
            case "closecallback_motsubcom":
                //动议提交后，点击确认关闭当前页面
                if ("btn_enter".equals(returnData)){
                    this.getView().getMainView().showSuccessNotification(ResManager.loadKDString("提交成功。", "MotionPreFormPlugin_2", "sihc-soecadm-formplugin"));
                    this.getView().sendFormAction(this.getView().getMainView());
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("closecallback_cancel_motionmeet".equals(callBackId)) {//会议信息取消
            // Yes is the result this code treats as confirmation; a result that is neither Yes nor
            // Cancel changes nothing.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) { //确定取消上会
                //清空会议信息
                getModel().setValue("meettheme", null);//会议主题
                getModel().setValue("meetstartdate", null);//会议开始时间
                getModel().setValue("participant", null);//参与人
                getModel().setValue("agreeddate", null);//动议通过时间
                //清空附件
                AttachmentPanel meetingAttachmentPanel = (AttachmentPanel) getControl("attachmentpanel1");
                List<Map<String, Object>> attachmentData = meetingAttachmentPanel.getAttachmentData();
                // Each attachment entry of the meeting panel is removed one by one, in addition to
                // clearing the four meeting fields above.
                attachmentData.forEach(meetingAttachmentPanel::remove);
                //清空会议卡片
                MOTIONPRE_SERVICE.clearMeetEntryPersons(this.getView());
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexmotionmeet"});
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {//恢复原来是否上会
                // The flag must be set before setValue, because setValue fires the ismotionmeet
                // case in propertyChanged, which takes the flag and returns instead of asking
                // again.
                getPageCache().put("cache_meet_cancel","1");
                getModel().setValue("ismotionmeet", true);
            }
        }
    }

    /**
     * 打开岗位F7控件
     **/
    private void openPositionF7() {
        // Multi-select position picker shown in a tree list form, limited to records in use and
        // returned through "closecallback_position".
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbpm_positionhr", true, 0, true);
        showListForm.setFormId("hbpm_posorgtreelistf7");
        //在用
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        CloseCallBack closeCallBack = new CloseCallBack(this, "closecallback_position");
        showListForm.setCloseCallBack(closeCallBack);
        //按动议类型获取过滤条件
        LOG.info("openPositionF7 getAdminOrgFilter");
        // The filter from the service replaces the list filter, and the enable filter is then
        // added to the QFilters list beside it.
        QFilter qFilter = MOTIONPRE_SERVICE.getQfilter(MotionTypeEnum.MOTION_TYPE_POSITION.getKey(), this.getView());
        showListForm.getListFilterParameter().setFilter(qFilter);
        QFilter enableFilter = new QFilter("enable","=","1");
        showListForm.getListFilterParameter().getQFilters().add(enableFilter);
        LOG.info("openPositionF7 showForm");
        getView().showForm(showListForm);
        // After the picker is shown, a custom parameter is set on this form's own show parameter,
        // and cacheFormShowParameter stores it so the change is kept for later requests.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        formShowParameter.setCustomParam("custom_parent_f7_prop", "position");
        getView().cacheFormShowParameter();
    }

    private void openStPositionF7(){
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbpm_stposition", true);
        showListForm.setFormId("hbp_hislistf7");
        //在用
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        CloseCallBack closeCallBack = new CloseCallBack(this, "closecallback_stposition");
        showListForm.setCloseCallBack(closeCallBack);
        //按动议类型获取过滤条件
        QFilter qFilter = MOTIONPRE_SERVICE.getQfilter(MotionTypeEnum.MOTION_TYPE_STPOSITION.getKey(), this.getView());
        if (qFilter != null) {
            showListForm.getListFilterParameter().setFilter(qFilter);
        }
        //按当前用户有权限的行政组织过滤标准岗位，权限项：47150e89000000ac
        List<Long> userAdminOrg = AuthorityDomainService.getUserAdminOrg(RequestContext.get().getCurrUserId(), "soecadm", "soecadm_motionpre", "47150e89000000ac");
        List<Long> standardPositionIdsByAdminOrgs = PersonDomainService.getStandardPositionIdsByAdminOrgs(userAdminOrg);
        if (!CollectionUtils.isEmpty(standardPositionIdsByAdminOrgs)) {
            QFilter adminOrgFilter = new QFilter("id", "in", standardPositionIdsByAdminOrgs);
            showListForm.getListFilterParameter().getQFilters().add(adminOrgFilter);
        }
        getView().showForm(showListForm);
    }

    private void openJobF7(){
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbjm_jobhr", true);
        showListForm.setFormId("hbjm_hisjobtreelistf7");
        //在用
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        CloseCallBack closeCallBack = new CloseCallBack(this, "closecallback_job");
        showListForm.setCloseCallBack(closeCallBack);
        //按动议类型获取过滤条件
        QFilter qFilter = MOTIONPRE_SERVICE.getQfilter(MotionTypeEnum.MOTION_TYPE_JOB.getKey(), this.getView());
        if (qFilter != null) {
            showListForm.getListFilterParameter().setFilter(qFilter);
        }
        getView().showForm(showListForm);
    }

    /**
     * 打开岗位类别F7控件
     **/
    private void openCadrecategoryF7() {
        // When the category count check fails, nothing opens and no callback is registered.
        Boolean categoryMore = MOTIONPRE_SERVICE.checkCategoryNum(getView());
        if (categoryMore) {
            // Single-select picker (second argument false), unlike the multi-select position,
            // standard position and job pickers.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbss_cadrecategory", false);
            showListForm.setFormId("bos_listf7");
            //在用
            showListForm.setShowApproved(false);
            showListForm.setShowUsed(true);
            CloseCallBack closeCallBack = new CloseCallBack(this, "closecallback_cadrecategory");
            showListForm.setCloseCallBack(closeCallBack);
            //按动议类型获取过滤条件
            QFilter qFilter = MOTIONPRE_SERVICE.getQfilter(MotionTypeEnum.MOTION_TYPE_CADRECATEGORY.getKey(), this.getView());
            if (qFilter != null) {
                showListForm.getListFilterParameter().setFilter(qFilter);
            }
            // Only enabled categories are listed, alongside any motion-type filter set above.
            QFilter enableFilter = new QFilter("enable","=","1");
            showListForm.getListFilterParameter().getQFilters().add(enableFilter);
            getView().showForm(showListForm);
        }
    }

    /**
     * 多人（干部）选人F7页面
     */
    @ExcludeGeneratedReport
    private void openHrpiEmployeeF7(String openSource){
        ListShowParameter showListForm =
                ShowFormHelper.createShowListForm("soebs_employeef7query", true);
        showListForm.setFormId("soebs_employeetreelist");
        showListForm.setBillFormId("soebs_employeef7querylist");
        showListForm.setShowApproved(true);
        showListForm.setShowUsed(true);
        showListForm.setCaption(ResManager.loadKDString("人员", "MotionPreService_0", "sihc-soecadm-formplugin"));
        showListForm.setCustomParam("listmodel", "list");//设置列表模式为平铺列表
        showListForm.setCustomParam("nameKey", "person.name");//名称key
        showListForm.setCustomParam("numberKey", "person.number");//编码key
        showListForm.setCustomParam("ignorgDataRule", "true");
        //弹窗关闭回调
        CloseCallBack closeCallBack;
        // Any source other than "addrperson" routes the result to the meeting person entry through
        // "closecallback_meet_employee".
        if (HRStringUtils.equals(openSource, "addrperson")){
            closeCallBack = new CloseCallBack(this, "closecallback_employee");
            showListForm.setCloseCallBack(closeCallBack);
        }else {
            closeCallBack = new CloseCallBack(this,"closecallback_meet_employee");
            showListForm.setCloseCallBack(closeCallBack);
        }

        //查询干部ID数据
        List<Long> cadreEmployeeIds = AppRemHRPIService.getCadreEmployeeIds();
        //设置F7的过滤条件
        QFilter idFilter = new QFilter("id", "in", cadreEmployeeIds);
        showListForm.getListFilterParameter().setFilter(idFilter);
        getView().showForm(showListForm);
    }

}
