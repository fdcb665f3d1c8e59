/*
 * Drives the button operations of the appointment and removal registration form: it checks and
 * prepares the bill before presubmit, save, submit and confirm-transfer run, and reacts when they
 * succeed or fail. Presubmit first runs a nested save, and the model field ispersubmit and the
 * page-cache key perisnull carry state between the two operations. After presubmit it maps
 * relations and builds activity group instances, then either submits at once or opens a flow
 * confirmation whose close callback starts submit. A successful submit creates and saves affairs
 * bills and sends a person-change notice, while beforeClosed hides edits to selected fields from
 * the close check.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.service.activity.ActivityGroupInsCommonService;
import kd.sdk.sihc.soecadm.business.service.auth.AuthOrgService;
import kd.sihc.soebs.business.application.impl.maprel.MapRelServiceImpl;
import kd.sihc.soebs.business.application.maprel.IMapRelService;
import kd.sihc.soebs.business.domain.service.ICommonDomainService;
import kd.sihc.soebs.business.domain.service.impl.CommonDomainServiceImpl;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.application.external.WorkFlowExternalService;
import kd.sihc.soecadm.business.application.service.appremcoll.AppRemCollApplicationServiceImpl;
import kd.sihc.soecadm.business.application.service.appremreg.AppRemRegApplicationService;
import kd.sihc.soecadm.business.application.service.personnelaffairs.PersAffairsApplicationService;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegOperateService;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegService;
import kd.sihc.soecadm.business.domain.personnelaffairs.AppRemAffairsService;
import kd.sihc.soecadm.business.domain.personnelaffairs.dto.AppRemAffairs;
import kd.sihc.soecadm.business.domain.personnelaffairs.personChange.PerChgResDto;
import kd.sihc.soecadm.business.domain.repository.appremaffair.AppRemAffairRepository;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemAffairsConstants;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.enums.activity.ActivityBillIdentifyingEnum;
import kd.sihc.soecadm.common.enums.appremreg.AppRemStatusEnum;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds no per-bill state of its own: the bill lives in the view model, and flags shared across
 * operations live in the ispersubmit field and the perisnull page-cache entry.
 */
public class AppRemRegButtonPlugin extends AbstractFormPlugin implements AppRemRegConstants {
    private static final Log LOG = LogFactory.getLog(AppRemRegButtonPlugin.class);
    private static final IMapRelService MAP_REL_SERVICE = new MapRelServiceImpl();
    private final ICommonDomainService commonDomainService = new CommonDomainServiceImpl();
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);
    private static final ActivityGroupInsCommonService activityGroupInsCommonService = ServiceFactory.getService(ActivityGroupInsCommonService.class);
    private static final WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
    private static final AppRemRegApplicationService APP_REM_REG_APPLICATION_SERVICE = ServiceFactory.getService(AppRemRegApplicationService.class);
    private static final AppRemRegQueryService APP_REM_REG_QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);
    private static final AppRemRegService APP_REM_REG_SERVICE = ServiceFactory.getService(AppRemRegService.class);
    private static final AppRemPersonExternalService APP_REM_PERSON_EXTERNAL_SERVICE = ServiceFactory.getService(AppRemPersonExternalService.class);
    private static final AppRemRegOperateService APP_REM_REG_OPERATE_SERVICE = ServiceFactory.getService(AppRemRegOperateService.class);
    /**
     * Base-data fields that beforeClosed hides from the change check; each name gets the suffix
     * _id to find its id property.
     */
    private static final String[] UN_CHANGED_PROPS = {"hrperson","cmpempout","depemp"};
    /**
     * Text fields that beforeClosed hides from the change check, looked up by their plain names;
     * generateAppRemPosName fills both.
     */
    private static final String[] UN_CHANGED_TEXT = {"apositionname","rpositionname"};
    private static final AppRemCollApplicationServiceImpl appRemCollApplicationService = ServiceFactory.getService(AppRemCollApplicationServiceImpl.class);

    @Override
    @ExcludeGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();

        String operateKey = formOperate.getOperateKey();
        // Presubmit first does its preparation and the nested save; only when that returns false
        // do the employee check and the perisnull test run.
        if ("presubmit".equals(operateKey)) {
            // beforeDoPreSubmit returns true only after it has already cancelled the operation on
            // a failed check.
            if (beforeDoPreSubmit(args)) return;
            DynamicObject employee = this.getModel().getDataEntity().getDynamicObject("employee");
            if (employee != null) {
                long employeeId = employee.getLong("id");
                // A departed employee cancels the operation unless both isaddrecord and
                // isleaveaddrecord are set (see checkLeavePerson).
                if (checkLeavePerson(employeeId)) {
                    args.setCancel(true);
                    return;
                }
                if (checkPositionChange(employeeId)) {
                    args.setCancel(true);
                    return;
                }
            }

            // The flag is set by the save this presubmit just started when that save failed or
            // lacked a person; it is consumed here, so one failed save cancels one presubmit and
            // leaves nothing for the next attempt.
            String perIsNull = (String) this.getView().getPageCache().get("perisnull");
            if (StringUtils.isNotEmpty(perIsNull)) {
                this.getView().getPageCache().put("perisnull", null);
                args.setCancel(true);
                return;
            }
        } else if ("save".equals(operateKey)) {
            // getDataEntity(true) includes entry rows, which the name builder and the
            // authority-org lookup read.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject employee = dataEntity.getDynamicObject("employee");
            if (employee != null) {
                long employeeId = employee.getLong("id");
                if (checkLeavePerson(employeeId)) {
                    args.setCancel(true);
                    return;
                }

                if (checkPositionChange(employeeId)) {
                    args.setCancel(true);
                    return;
                }
            }
            // When this save is the nested one started by presubmit, ispersubmit is already set
            // and the names were built in beforeDoPreSubmit, so they are rebuilt here only for a
            // direct save.
            Object isPerSubmit = dataEntity.get("ispersubmit");
            if (isPerSubmit == null || StringUtils.isEmpty(isPerSubmit.toString())) generateAppRemPosName(dataEntity);

            // An empty message means the person fields are complete; otherwise the perisnull flag
            // also tells a waiting presubmit to stop.
            String msgInfo = perIsNullCheck();
            if (StringUtils.isNotEmpty(msgInfo)) {
                this.getView().showTipNotification(msgInfo);
                this.getView().getPageCache().put("perisnull", "1");
                args.setCancel(true);
                return;
            }
            // Authority orgs are recomputed on every save that passes the checks above, replacing
            // the whole authorityentry.
            setAuthOrgInfo(dataEntity);
        } else if ("submit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject employee = dataEntity.getDynamicObject("employee");
            if (employee != null) {
                long employeeId = employee.getLong("id");
                if (checkLeavePerson(employeeId)) {
                    args.setCancel(true);
                    return;
                }
                if (checkPositionChange(employeeId)) {
                    args.setCancel(true);
                    return;
                }
            }
            // 处理状态
            this.getView().getModel().setValue("appremstatus", AppRemStatusEnum.APPREM_ONGOING.getKey());
            // A missing isacrpersonnel counts as "0", so movestatus becomes A only when the value
            // is exactly "1"; confirmtran later requires that A.
            String isAcrPer = this.getView().getModel().getDataEntity().get("isacrpersonnel") !=null ?
                    this.getView().getModel().getDataEntity().getString("isacrpersonnel") : "0";
            if("1".equals(isAcrPer)){
                this.getView().getModel().setValue("movestatus","A");
            }
            // 如果是任职，则清空免职分录
            String appRemType = (String) this.getView().getModel().getValue("appremtype");
            // Type "1" also drops rpositionname, so the submitted bill carries no removal rows and
            // no removal name.
            if ("1".equals(appRemType)) {
                this.getModel().deleteEntryData("rentryentity");
                this.getModel().setValue("rpositionname",null);
            }
        } else if ("confirmtran".equals(operateKey)) {
            // Confirm transfer reads the stored bill, not the form, so unsaved edits do not affect
            // the checks; each failed check shows an error and returns before the confirmation
            // page opens.
            DynamicObject appRemReg = APP_REM_REG_QUERY_SERVICE.getAppRemRegInfo(this.getModel().getDataEntity().getLong("id"));
            String validStatus = appRemReg.getString("validstatus");
            // A validstatus of "2" rejects the bill; the message names the current operation
            // through its operate name.
            if ("2".equals(validStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅任免状态为任免流程中/任免生效状态为待生效的单据允许%s。", "ConfirmTraPlugin_6", "sihc-soecadm-formplugin",
                        new Object[]{formOperate.getOperateName()}));
                return;
            }
            String moveStatus = appRemReg.getString("movestatus");
            // Only bills marked A pass, and submit sets A for bills whose isacrpersonnel is "1".
            if (!"A".equals(moveStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅待调动的单据允许%s。", "ConfirmTraPlugin_2", "sihc-soecadm-formplugin",
                        new Object[]{formOperate.getOperateName()}));
                return;
            }
            Date mainPostEffectiveDate = APP_REM_REG_QUERY_SERVICE.getAppRemRegMainPostEffectiveDate(appRemReg);
            Date currDate = new Date();
            if(null != mainPostEffectiveDate){
                try {
                    // Both dates are cut to the day by formatting and reparsing, so times are
                    // ignored: an effective date of today already blocks the transfer, while one
                    // of tomorrow lets it go on.
                    mainPostEffectiveDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(mainPostEffectiveDate, "yyyy-MM-dd"));
                    currDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(currDate, "yyyy-MM-dd"));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                if (!currDate.before(mainPostEffectiveDate)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该人员主任职已生效，无法%s。", "OperationColPlugin_2", "sihc-soecadm-formplugin",
                            new Object[]{formOperate.getOperateName()}));
                    return;
                }
            }
            Long appRemPerId = getModel().getDataEntity().getLong("appremper.id");
            DynamicObject[] appRemDys = APP_REM_REG_QUERY_SERVICE.getAllRecPerRemInfo(appRemPerId);
            // All removal records of the linked appremper are passed with the employee id to
            // decide whether every full-time post of the employee has a finished removal.
            boolean allFullTimeExemptCollFinish = AppRemAffairRepository.allFullTimeExemptCollFinish(
                    appRemReg.getLong("employee.id"), appRemDys);
            if (!allFullTimeExemptCollFinish) {
                this.getView().showErrorNotification(ResManager.loadKDString("该人员存在未免职的全职任职，无法%s。", "OperationColPlugin_3", "sihc-soecadm-formplugin",
                        new Object[]{formOperate.getOperateName()}));
                return;
            }
            Long appRemRegId = (Long) this.getView().getModel().getDataEntity().getLong("id");
            // This plugin is passed along so that closing the page can reach closedCallBack.
            APP_REM_REG_FORM_SERVICE.showConfirmTraPage(this.getView(), appRemRegId, this);
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if (HRStringUtils.equals("presubmit", operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The nested save has finished, so the marker is cleared and later direct saves are
            // not treated as presubmit saves.
            this.getModel().setValue("ispersubmit", null);
            DynamicObject posChgObj = this.getView().getModel().getDataEntity();

            long billId = posChgObj.getLong("id");
            //与汇报、职务映射关系转换
            String appRemType = (String) this.getView().getModel().getValue("appremtype");
            //任职、免职
            if ("0".equals(appRemType)) {
                // Type "0" maps both removal and appointment relations, "1" only appointment, "2"
                // only removal; any other type maps nothing.
                APP_REM_REG_OPERATE_SERVICE.mapRelHandle(posChgObj, MapNumEnum.REM_MAP.getCode());
                APP_REM_REG_OPERATE_SERVICE.mapRelHandle(posChgObj, MapNumEnum.APPT_MAP.getCode());
            } else if ("1".equals(appRemType)) {
                APP_REM_REG_OPERATE_SERVICE.mapRelHandle(posChgObj, MapNumEnum.APPT_MAP.getCode());
            } else if ("2".equals(appRemType)) {
                APP_REM_REG_OPERATE_SERVICE.mapRelHandle(posChgObj, MapNumEnum.REM_MAP.getCode());
            }
            DynamicObject[] appRemInfos = APP_REM_REG_QUERY_SERVICE.getAppRemInfos(billId);
            // A true result from flowCheck stops here, before any activity instance is created or
            // submit is started.
            if (APP_REM_REG_OPERATE_SERVICE.flowCheck(billId, appRemInfos, this.getView())) return;
            String showFormBy = (String) this.getView().getFormShowParameter().getCustomParam("showFormBy");
            // When the caller passed showFormBy, its code is mapped to a source activity id for
            // the new instances and submit runs at once, without the flow confirmation.
            if(showFormBy != null){
                Stream<DynamicObject> stream = Arrays.stream(appRemInfos);
                List<DynamicObject> dynObjs = stream.collect(Collectors.toList());
                generateActivityHandle(dynObjs, ActivityBillIdentifyingEnum.getIdByCode(showFormBy));
                getView().invokeOperation("submit");
            }else{
                // The flow confirmation shows the instance made here from the scheme.
                generateActivityHandle(Arrays.asList(appRemInfos), null);
                // The flowflag callback either submits or, when the page returns no data, deletes
                // what presubmit created.
                CloseCallBack closeCallBack = new CloseCallBack(this, "flowflag");
                APP_REM_REG_FORM_SERVICE.showFlowConfirm(
                        this.getView(), "billSubmit", billId, closeCallBack);
            }
            // 预提交触发的保存成功后不显示提示
        } else if (HRStringUtils.equals("save", operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Object isPerSubmit = this.getModel().getDataEntity().get("ispersubmit");
            // A set marker means this save was the one presubmit started, so its success message
            // is hidden and the marker reset.
            if (isPerSubmit != null && StringUtils.isNotEmpty(isPerSubmit.toString())) {
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                this.getModel().setValue("ispersubmit", null);
            }
            // Both panels are shown after every successful save, direct or nested.
            this.getView().setVisible(Boolean.TRUE,new String[]{"initiatelab","billinfoflex"});
            // 预提交触发的保存失败后不显示提示
        } else if (HRStringUtils.equals("save", operateKey) && (!afterDoOperationEventArgs.getOperationResult().isSuccess())) {
            Object isPerSubmit = this.getModel().getDataEntity().get("ispersubmit");
            if (isPerSubmit != null && StringUtils.isNotEmpty(isPerSubmit.toString())) {
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                this.getModel().setValue("ispersubmit", null);
            }
            // Any failed save sets the flag; a presubmit that started this save then reads it in
            // beforeDoOperation and cancels itself.
            this.getView().getPageCache().put("perisnull", "1");
            // 提交操作
        } else if (HRStringUtils.equals("submit", operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            DynamicObject appRemRegObj = this.getView().getModel().getDataEntity();
            String perSource = appRemRegObj.getString("persource");
            // 提交后的前置处理
            APP_REM_REG_OPERATE_SERVICE.motionPreHandler(appRemRegObj);
            // 外部人员不生成任免事项
            if ("1".equals(perSource)) {
                // Refresh reloads the bill and the method stops before any affairs bills are
                // generated.
                this.getView().invokeOperation("refresh");
                return;
            }
            // 生成任免事项并保存
            List<AppRemAffairs> appRemAffairsList = APP_REM_REG_OPERATE_SERVICE.generateAppRemAffairs(appRemRegObj);
            AppRemAffairsService appremAffairsService = ServiceFactory.getService(AppRemAffairsService.class);
            DynamicObject[] bills = appremAffairsService.saveBills(appRemAffairsList);
            // The saved bills are queried again by their ids, and the queried copies are what the
            // person-change notice receives.
            List<Long> affairsBillId = Arrays.stream(bills).map(affBill -> affBill.getLong("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", affairsBillId);
            DynamicObject[] appRemAffairsBill = appremAffairsService.queryBills(new QFilter[]{qFilter});
            // 通知人员异动
            PersAffairsApplicationService perAffAppService = ServiceFactory.getService(PersAffairsApplicationService.class);
            // 刷新页面

            this.getView().invokeOperation("refresh");
            // Only the first result is checked: its error text is shown when it reports failure,
            // and an empty list shows nothing.
            List<PerChgResDto> perChgResDto = perAffAppService.personChangeNotice(appRemAffairsBill);
            if (!perChgResDto.isEmpty() && !perChgResDto.get(0).isBoolenRes()) {
                this.getView().showErrorNotification(perChgResDto.get(0).getErrorInfo());
            }
        }else if("attbchdl".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            // The download page opens only after the attbchdl operation itself succeeds.
            openAttBchDLPage();
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();

        if ("flowflag".equals(key)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Closing the flow confirmation without data counts as a cancel: the form is marked
            // unchanged and the app-rem info and activity group instance built by presubmit are
            // deleted, so none of them remain for this bill.
            if (HRObjectUtils.isEmpty(returnData)) {
                this.getModel().setDataChanged(false);
                deleteAppRemAndGroupIns(this.getView().getModel().getDataEntity());
                return;
            }
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            // Both checks run again on the bill before submit; each receives the view, and a true
            // result stops here without submitting.
            if (APP_REM_REG_OPERATE_SERVICE.mainSubmitCheck(dataEntity, this.getView())) return;
            if (APP_REM_REG_OPERATE_SERVICE.perCrossValidate(dataEntity, this.getView())) return;
            this.getView().invokeOperation("submit");
        } else if ("soecadm_confirmtra".equals(key)) {
            // Success is reported only when this form was opened with a non-empty confirmtran
            // custom parameter.
            if (ObjectUtils.isNotEmpty(this.getView().getFormShowParameter().getCustomParam("confirmtran"))) {
                this.getView().showSuccessNotification(ResManager.loadKDString("确认调动成功。", "ConfirmTraPlugin_1", "sihc-soecadm-formplugin", new Object[]{}));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // 忽略待加字段
        beforeClosedEvent.setSkipNoField(true);
        // Clearing the business-changed bit means edits to these properties alone are not counted
        // when the close check looks for unsaved changes; properties missing from the entity type
        // are skipped.
        DynamicObject dyo = this.getModel().getDataEntity();
        for (String unChangedProp : UN_CHANGED_PROPS) {
            // Base-data fields are tracked through their _id property, so the suffix is added
            // before the lookup.
            DynamicProperty baseDataProp = dyo.getDynamicObjectType().getProperty(unChangedProp + "_id");
            if(!HRObjectUtils.isEmpty(baseDataProp)){
                dyo.getDataEntityState().setBizChanged(baseDataProp.getOrdinal(), false);
            }
        }
        for (String unChangedProp : UN_CHANGED_TEXT) {
            DynamicProperty baseDataProp = dyo.getDynamicObjectType().getProperty(unChangedProp);
            if(!HRObjectUtils.isEmpty(baseDataProp)){
                dyo.getDataEntityState().setBizChanged(baseDataProp.getOrdinal(), false);
            }
        }
    }

    /**
     * Prepares the bill for presubmit in a fixed order: the old app-rem info and activity instance
     * of a saved bill are deleted, names rebuilt, the two validations run (cancelling and
     * returning true on failure), then defaults, affairstype and the ispersubmit marker are set
     * and a save is started. A bill with a null or zero id has nothing to delete.
     */
    private boolean beforeDoPreSubmit(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        if (dataEntity.get("id") != null && dataEntity.getLong("id") != 0L) {
            deleteAppRemAndGroupIns(dataEntity);
        }
        generateAppRemPosName(dataEntity);
        if (APP_REM_REG_OPERATE_SERVICE.mainSubmitCheck(dataEntity, this.getView())) {
            args.setCancel(true);
            return true;
        }
        if (APP_REM_REG_OPERATE_SERVICE.perCrossValidate(dataEntity, this.getView())) {
            args.setCancel(true);
            return true;
        }
        // 免去主任职时，任职首行默认为全职主任职
        String appremMethod = (String) this.getModel().getValue("appremmethod");
        // Row 0 of the appointment entry becomes a full-time main post only when a main post is
        // being removed; for method "0" without such a row its post type and main flag are
        // cleared, and other methods leave row 0 alone.
        if ("0".equals(appremMethod) && rEntryEntityContainsMainRem()) {
            this.getModel().setValue("apostype", AppRemAffairsConstants.POSTYPE_FULLTIME_ID, 0);
            this.getModel().setValue("isamainpost", "1", 0);
        } else if ("0".equals(appremMethod)) {
            this.getModel().setValue("apostype", null, 0);
            this.getModel().setValue("isamainpost", null, 0);
        }

        // 设置业务类型
        this.getModel().setValue("affairstype", APP_REM_REG_SERVICE.getAppRemRegAffairstype(dataEntity));
        // The marker tells the nested save to skip rebuilding names and to hide its message;
        // afterDoOperation resets it.
        this.getModel().setValue("ispersubmit", "1");

        // Saves before the presubmit goes on. Returning false lets beforeDoOperation check the
        // perisnull flag the save may have set; a flag left by an earlier direct save is dropped first.
        this.getView().getPageCache().remove("perisnull");
        this.getView().invokeOperation("save");
        return false;
    }

    /**
     * 根据任免分录拼接任职、免职岗位名称
     */
    private void generateAppRemPosName(DynamicObject dataEntity) {
        String appRemType = dataEntity.getString("appremtype");
        // Every type except "2", including an empty one, builds the appointment name. For example,
        // type "0" sets both names, type "1" sets apositionname and clears rpositionname, and type
        // "2" sets rpositionname and clears apositionname.
        if (!"2".equals(appRemType)) {
            String aPositionNameStr = APP_REM_REG_FORM_SERVICE.generatePositionName(dataEntity, "aentryentity");
            // When the entries yield no name, the cadre category name of the first appointment row
            // is used; with no rows or no category the name stays empty.
            if (HRStringUtils.isEmpty(aPositionNameStr)) {
                DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("aentryentity");
                if (collection != null && !collection.isEmpty()) {
                    DynamicObject positionEntry = collection.get(0);
                    DynamicObject cadreCategory = positionEntry.getDynamicObject("acadrecategory");
                    if (cadreCategory != null) {
                        aPositionNameStr = cadreCategory.getString("name");
                    }
                }
            }
            getModel().setValue("apositionname", aPositionNameStr);
            if ("1".equals(appRemType)) {
                this.getModel().setValue("rpositionname", null);
            }
        }
        // An empty type and type "1" stop here, so no removal name is built for them.
        if (HRStringUtils.isEmpty(appRemType) || "1".equals(appRemType)) return;
        String rPositionName = APP_REM_REG_FORM_SERVICE.generatePositionName(dataEntity, "rentryentity");
        getModel().setValue("rpositionname", rPositionName);
        if ("2".equals(appRemType)) {
            this.getModel().setValue("apositionname",null);
        }
    }

    /**
     * 生成流程实例及节点
     * @param appDisExamples 业务单据
     * @param souActivityId 来源活动
     */
    @ExcludeGeneratedReport
    private void generateActivityHandle(List<DynamicObject> appDisExamples, Long souActivityId){
        for(DynamicObject appDisExample : appDisExamples){
            long billId = appDisExample.getLong("id");
            DynamicObject activityInstance = activityGroupInsCommonService.queryActivityGroupInsById(billId);
            // 如果流程实例和节点已经生成，则不再执行生成动作
            if (HRObjectUtils.isEmpty(activityInstance)) {
                Map<String, Object> resultMap = workFlowExternalService.getActivitySchemeFromWorkflow(appDisExample,
                        "id,actschemeentry.activity,actinfo.actbizobj,actinfo.sla");
                // The scheme is found from the workflow using the bill itself; its id, together
                // with the source activity (null on the flow-confirmation path), seeds the new
                // instance.
                long schemeId = ((DynamicObject) resultMap.get("data")).getLong("id");
                // 初始化流程实例和节点
                activityGroupInsCommonService.generateActivityGroupIns(billId, schemeId, appDisExample, souActivityId);
            }
        }
    }


    /**
     * Removes the app-rem info and the activity group instance keyed by the registration id;
     * presubmit calls it for a saved bill, and the flowflag callback calls it when the
     * confirmation returns nothing.
     */
    private void deleteAppRemAndGroupIns(DynamicObject dataEntity) {
        Long appRemRegId = dataEntity.getLong("id");
        APP_REM_REG_APPLICATION_SERVICE.deleteAppRemInfo(appRemRegId);
        activityGroupInsCommonService.deleteActivityGroupInsById(appRemRegId);
    }

    /**
     * Returns true, after showing an error, only when the HR person service reports the employee
     * as not active. When both record flags are set the call is skipped, and a null map lets the
     * check pass. The map is keyed by the employee id that was sent in a one-element list.
     */
    private boolean checkLeavePerson(Long employeeId) {
        boolean isAddRecord = (boolean) this.getModel().getValue("isaddrecord");
        boolean isleaveAddRecord = (boolean) this.getModel().getValue("isleaveaddrecord");
        if (isAddRecord && isleaveAddRecord) return false;
        Map employeeStatusMap = (Map) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService", "checkEmployeeStatus", new Object[]{Collections.singletonList(employeeId), "employee"});
        if (employeeStatusMap != null && !((Boolean) employeeStatusMap.get(employeeId))) {
            this.getView().showErrorNotification(ResManager.loadKDString("该人员已离职,无法提交任免登记。", "AppRemRegButtonPlugin_16", "sihc-soecadm-formplugin", new Object[]{}));
            return true;
        }
        return false;
    }

    private boolean checkPositionChange(Long employeeId) {
        boolean isAddRecord = (boolean) this.getModel().getValue("isaddrecord");
        if (isAddRecord) return false;
        return false;
    }

    /**
     * Returns an empty string when the person is complete, otherwise one message. For persource
     * "0" it checks for a missing employee. For any other source it checks for a missing name and
     * phone together, then the name alone, then the phone alone.
     */
    private String perIsNullCheck() {
        String msgInfo = "";
        String perSource = (String) this.getView().getModel().getValue("persource");
        if ("0".equals(perSource)) {
            Object employee = this.getModel().getDataEntity().get("employee");
            if (employee == null) {
                msgInfo = ResManager.loadKDString("请选择“待任免人员”。", "AppRemRegButtonPlugin_9", "sihc-soecadm-formplugin", new Object[]{});
                return msgInfo;
            }
        } else {
            String outName = this.getModel().getDataEntity().getString("outpername");
            String telePhone = this.getModel().getDataEntity().getString("telephone");
            if (StringUtils.isEmpty(outName) && StringUtils.isEmpty(telePhone)) {
                msgInfo = ResManager.loadKDString("请按要求填写\"待任免人员\"、\"手机号\"。", "AppRemRegButtonPlugin_12", "sihc-soecadm-formplugin", new Object[]{});
                return msgInfo;
            } else if (StringUtils.isEmpty(outName)) {
                msgInfo = ResManager.loadKDString("请按要求填写\"待任免人员\"。", "AppRemRegButtonPlugin_13", "sihc-soecadm-formplugin", new Object[]{});
                return msgInfo;
            } else if (StringUtils.isEmpty(telePhone)) {
                msgInfo = ResManager.loadKDString("请按要求填写\"手机号\"。", "AppRemRegButtonPlugin_14", "sihc-soecadm-formplugin", new Object[]{});
                return msgInfo;
            }
        }
        return msgInfo;
    }

    /**
     * Rebuilds authorityentry from scratch: rows are cleared first so old orgs never remain, then
     * one row is created per org from AuthOrgService and its authorg is set by row index; an empty
     * or null set leaves the entry empty.
     */
    private void setAuthOrgInfo(DynamicObject dataEntity) {
        this.getView().getModel().deleteEntryData("authorityentry");
        AuthOrgService authOrgService = new AuthOrgService();
        Set<Long> appRemRegAuthOrg = authOrgService.getAppRemRegAuthOrgs(dataEntity);
        if (CollectionUtils.isEmpty(appRemRegAuthOrg)) return;

        List<Long> authOrg = new ArrayList<>(appRemRegAuthOrg.size());
        authOrg.addAll(appRemRegAuthOrg);
        if (!authOrg.isEmpty()) {
            this.getView().getModel().batchCreateNewEntryRow("authorityentry", authOrg.size());
            for (int tag = 0; tag < authOrg.size(); tag++) {
                this.getView().getModel().setValue("authorg", authOrg.get(tag), tag);
            }
        }
    }

    /**
     * 判断免职分录中是否包含免去的主任职
     */
    @ExcludeGeneratedReport
    private boolean rEntryEntityContainsMainRem() {
        // Returns false for any type other than "0"; otherwise returns true as soon as one removal
        // row has both isrmainpost and isremjob equal to "1".
        DynamicObjectCollection iEntryEntity = getModel().getEntryEntity("rentryentity");
        String appRemType = (String) this.getView().getModel().getValue("appremtype");
        if (!"0".equals(appRemType)) return false;

        for (DynamicObject entry : iEntryEntity) {
            String isrMainpost = entry.getString("isrmainpost");
            String isRemJob = entry.getString("isremjob");
            if ("1".equals(isrMainpost) && "1".equals(isRemJob)) return true;
        }
        return false;
    }

    @ExcludeGeneratedReport
    private void openAttBchDLPage(){
        // Opens the download form modally and passes the current registration id as appremregids.
        FormShowParameter fs=new FormShowParameter();
        fs.setFormId("soecadm_attbchdl_fm");
        fs.getOpenStyle().setShowType(ShowType.Modal);
        fs.setCaption(ResManager.loadKDString("附件批量下载", "AppRemRegAttBchDownPlugin_0", "sihc-soecadm-formplugin", new Object[]{}));
        fs.setCustomParam("appremregids", getModel().getDataEntity().getLong("id"));
        this.getView().showForm(fs);
    }
}
