/*
 * Drives the edit form of an appointment or removal collaboration bill. Before opening, it loads
 * the bill by its key to choose edit or view status and to build the caption. After binding, it
 * shows the appointment or removal panels, titles and temporary-position block, then limits the
 * effect date. As the before-F7 listener for the post-transfer fields it narrows their lookups,
 * and property changes cascade among those fields, with two page-cache flags stopping a
 * written-back value from clearing what the user just picked. Finish runs a second date check; a
 * failure asks for confirmation, and on confirmation the bill is saved and finish runs again with
 * a flag that skips the check.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.service.appremcoll.AppRemCollApplicationService;
import kd.sihc.soecadm.business.application.service.appremcoll.AppRemCollApplicationServiceImpl;
import kd.sihc.soecadm.business.application.service.appremcoll.supply.AppRemCollDomainService;
import kd.sihc.soecadm.business.application.service.validate.IDateValidateApplicationService;
import kd.sihc.soecadm.business.application.service.validate.impl.DateValidateApplicationServiceImpl;
import kd.sihc.soecadm.business.domain.appremcoll.bo.AppRemCollEffectDateRange;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.business.domain.repository.common.CommonRepository;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.dto.datecompare.DateValidateDTO;
import kd.sihc.soecadm.common.enums.personnelaffairs.AppRemTypeEnum;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 任免协作单编辑页
 */
public class AppRemCollBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(AppRemCollBillEdit.class);
    /**
     * Static and shared by every instance of the form; getParamConfig reads the dismisspost and
     * dismissposi config values through it.
     */
    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // Requires a bill show parameter whose pk id is a Long of a saved soecadm_appremcoll
        // record, because the loaded bill is used below without a null check.
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        //任免协作单Id
        Object pkId = formShowParameter.getPkId();
        DynamicObject appRemColl = CommonRepository.selectById((Long) pkId, "soecadm_appremcoll");
        String status = appRemColl.getString("status");
        //非编辑态，表单界面设置为查看态
        if ("0".equals(status)) {
            formShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        //设置标题
        formShowParameter.setCaption(ResManager.loadKDString("任免协作单-%s"
                , "AppRemCollBillEdit_1", "sihc-soecadm-formplugin"
                , appRemColl.getString("fullname")));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of the seven base data fields registers this form as its before-F7 listener, so
        // beforeF7Select receives all of their lookups and branches on the property name; every
        // control must be a BasedataEdit for the casts to hold.
        BasedataEdit aCompany = (BasedataEdit) this.getView().getControl("tcompany");
        aCompany.addBeforeF7SelectListener(this);
        //调岗后行政组织
        BasedataEdit aOrg = (BasedataEdit) this.getView().getControl("tdepartment");
        aOrg.addBeforeF7SelectListener(this);
        //调岗后行政职务
        BasedataEdit aPosition = (BasedataEdit) this.getView().getControl("tposition");
        aPosition.addBeforeF7SelectListener(this);
        // 设置调岗后标准岗位
        BasedataEdit aStdPosition = (BasedataEdit) this.getView().getControl("tstposition");
        aStdPosition.addBeforeF7SelectListener(this);
        BasedataEdit aJob = (BasedataEdit) this.getView().getControl("tjob");
        aJob.addBeforeF7SelectListener(this);
        // 职务级别
        BasedataEdit aJobLevel = (BasedataEdit) this.getView().getControl("tjoblevel");
        aJobLevel.addBeforeF7SelectListener(this);
        // 设置职务职级
        BasedataEdit aJobGrade = (BasedataEdit) this.getView().getControl("tjobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Runs after data load, so the activity title label is set on every load, whatever the
        // bill's status.
        initBillInfo();
    }

    /**
     * @param beforeF7SelectEvent
     * 后台调岗后f7取值逻辑
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // A field with no matching branch below gets no extra filter from this class.
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("tcompany".equals(name)) {
            // 用户组织管理范围
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            // 行政组织类型为集团或公司
            QFilter adminOrgTypeQFilter = new QFilter("orgtype.adminorgtypestd.id", "in", ImmutableList.of(1010L, 1020L));
            // Both filters are added, so the company lookup is narrowed by the user's admin-org
            // range and by the two listed org type ids.
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            beforeF7SelectEvent.addCustomQFilter(adminOrgTypeQFilter);
        } else if ("tdepartment".equals(name)) {
            // 设置调岗后行政组织范围
            // 用户组织管理范围
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            // The admin-org range is applied even when no company is chosen; in that case it is
            // the only filter this branch adds.
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            // 根据公司获取部门
            DynamicObject aCompany = this.getModel().getDataEntity().getDynamicObject("tcompany");
            if (aCompany != null) {
                Long aCompanyId = aCompany.getLong("boid");
                // The chosen company's boid is expanded to all its sub orgs, and their orgId
                // values become an in-filter on the department's company field. An empty result
                // adds no filter, leaving only the range filter.
                List<Map<String, Object>> result = AuthorityExternalService.batchGetAllSubOrg(ImmutableList.of(aCompanyId));
                if (ObjectUtils.isNotEmpty(result)) {
                    List<Long> collect = result.stream().map(stringObjectMap -> (Long) stringObjectMap.get("orgId")).collect(Collectors.toList());
                    QFilter filter = new QFilter("company", "in", collect);
                    beforeF7SelectEvent.addCustomQFilter(filter);
                }
            }
        } else if ("tstposition".equals(name)) {
            // 根据调岗后行政组织过滤标准岗位
            DynamicObject aOrg = this.getModel().getDataEntity().getDynamicObject("tdepartment");
            // With no department chosen, the standard post lookup is not narrowed by this branch.
            if (Objects.nonNull(aOrg)) {
                // 根据部门获取可分配岗位
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(aOrg.getLong("boid"));
                // The standard posts are looked up by the department's boid, as in
                // getParamConfig.
                beforeF7SelectEvent.addCustomQFilter(new QFilter("boid", "in", standardPositionIds));
            }
        } else if ("tposition".equals(name)) {
            // 设置调岗后行政职务范围（根据用户组织范围过滤行政职务）
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            // Unlike the company and department lookups, the admin-org range here is applied
            // through the position's adminorg path, not its id.
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
        } else if ("tjob".equals(name)) {
            // 设置调岗后岗位范围
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("tjoblevel".equals(name)) {
            // 职务级别F7过滤
            JobSelectDomainService.handleJobLevelF7SelectEvt(this.getView(), beforeF7SelectEvent);

        } else if ("tjobgrade".equals(name)) {
            // 职务职级F7过滤
            JobSelectDomainService.handleJobGradeF7SelectEvt(this.getView(), beforeF7SelectEvent);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // An empty type is handled as an appointment here, in initFlexTitleHandle and in
        // initAppRemInfo; a type matching neither number leaves both label flexes at their
        // designed visibility.
        String type = (String) this.getModel().getValue("type");
        // 任职
        if (HRStringUtils.equals(type, AppRemTypeEnum.APPOINT.getNumber()) || HRStringUtils.isEmpty(type)) {
            this.getView().setVisible(Boolean.TRUE, "flex_applbl");
            this.getView().setVisible(Boolean.FALSE, "flex_remlbl");
        }
        // 免任
        if (HRStringUtils.equals(type, AppRemTypeEnum.REMOVE.getNumber())) {
            this.getView().setVisible(Boolean.FALSE, "flex_applbl");
            this.getView().setVisible(Boolean.TRUE, "flex_remlbl");
        }

        // Titles, labels and the temporary-position block go first; initTempPositionInfo also sets
        // the must-input marks before the effect date limits are applied.
        this.initFlexTitleHandle(type);
        this.initAppRemInfo();
        this.initTempPositionInfo(type);
        // 设置生效日期可以修改的区间范围
        this.setEffectDateRange();
    }

    /**
     * The appointment number or an empty type gets the appointment title, as afterBindData shows
     * the appointment labels for an empty type; any other type gets the removal title.
     */
    private void initFlexTitleHandle(String type) {
        Map<String, Object> map = new HashMap<>();
        LocaleString localeStr;
        // 任职
        if (AppRemTypeEnum.APPOINT.getNumber().equals(type) || HRStringUtils.isEmpty(type)) {
            localeStr = new LocaleString(ResManager.loadKDString("拟任职信息", "AppRemCollBillEdit_2",
                    "sihc-soecadm-formplugin"));
        } else {
            // 免任
            localeStr = new LocaleString(ResManager.loadKDString("拟免职信息", "AppRemCollBillEdit_3",
                    "sihc-soecadm-formplugin"));
        }
        // The new text reaches the appremcoll_flex control as updated metadata under the text key.
        map.put("text", localeStr);
        this.getView().updateControlMetadata("appremcoll_flex", map);
    }

    private void setEffectDateRange() {
        // Ranges are asked for this single bill, and only the first range whose bill id equals the
        // model's id is applied. An empty list or no match leaves the effect date control's limits
        // as they were.
        AppRemCollApplicationService service = ServiceFactory.getService(AppRemCollApplicationServiceImpl.class);
        List<AppRemCollEffectDateRange> effectDateRangeList =
                service.getEffectDateRange(new DynamicObject[] {(DynamicObject) this.getModel().getDataEntity()});
        if (CollectionUtils.isEmpty(effectDateRangeList)) {
            return;
        }
        effectDateRangeList.stream()
            .filter(effectDateRange -> effectDateRange.getAppRemCollId().equals(this.getModel().getValue("id")))
            .findFirst().ifPresent(effectDateRange -> {
                DateEdit effectDate = (DateEdit)this.getControl("effectdate");
                effectDate.setMinDate(effectDateRange.getMinDate());
                effectDate.setMaxDate(effectDateRange.getMaxDate());
            });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Both casts are taken from the same source, so the operation source must be an
        // AbstractOperate that is also a FormOperate.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        FormOperate formOperate = (FormOperate) args.getSource();
        // 执行
        if (HRStringUtils.equals(operate.getOperateKey(), "finish")) {
            // The rerun started by confirmCallBack carries finishVariableValue set to "false";
            // that run returns here and finishes without the second check.
            boolean containsVariable = formOperate.getOption().containsVariable("finishVariableValue");
            if (containsVariable && "false".equals(formOperate.getOption().getVariableValue("finishVariableValue"))) {
                return;
            }
            DynamicObject entryEntity = (DynamicObject) this.getModel().getDataEntity(true);
            // 封装二次校验（警告提示）
            AppRemCollDomainService appRemCollDomainService = new AppRemCollDomainService();
            // Date DTOs are built from this one bill and passed to the second check; an empty
            // response list lets finish go on unchanged.
            List<DateValidateDTO> dateValidateDTOList =
                    appRemCollDomainService.generateDateValidateDto(Collections.singletonList(entryEntity));
            IDateValidateApplicationService iDateValidateApplicationService = new DateValidateApplicationServiceImpl();
            // 第二次校验
            List<ResponseDTO<?>> responseDTOList = iDateValidateApplicationService.secondFormHandle(dateValidateDTOList);
            if (CollectionUtils.isEmpty(responseDTOList)) {
                return;
            }
            log.info("AppRemCollBillEdit.beforeDoOperation.responseDTOList is -> {}",
                    JSON.toJSONString(responseDTOList));
            // 二次校验，校验不通过弹出异常提示框
            ResponseDTO<?> failDTO =
                    responseDTOList.stream().filter(dto -> !dto.getSuccess()).findFirst().orElse(null);
            if (Objects.nonNull(failDTO)) {
                // The current finish is cancelled, and the callback id "finish" routes the
                // dialog's result to confirmCallBack, which decides whether finish runs again.
                this.getView().showConfirm(failDTO.getMessage(), MessageBoxOptions.OKCancel
                        , new ConfirmCallBackListener("finish", this));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the callback id set in beforeDoOperation is handled; any other result of that
        // dialog, such as cancel, leaves the bill untouched.
        if (HRStringUtils.equals("finish", messageBoxClosedEvent.getCallBackId())) {
            // 提示框确定
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                log.info("AppRemCollBillEdit.confirmCallBack enter yes");
                DynamicObject entryEntity = (DynamicObject) this.getModel().getDataEntity(true);
                // 标识任免终止记录
                entryEntity.set("isterminatereg", Boolean.TRUE);
                // 保存任免协作单
                AppRemCollRepository.getInstance().saveOne(entryEntity);
                // Without this option the rerun would pass through the second check again and show
                // the same warning after every confirmation.
                OperateOption operateOption = OperateOption.create();
                // 跳过二次校验的标识
                operateOption.setVariableValue("finishVariableValue", "false");
                this.getView().invokeOperation("finish", operateOption);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null) {
            // Message conversion runs for every operation that returns a result, not only for
            // finish.
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_appremcoll");
            // 执行
            if (HRStringUtils.equals(operateKey, "finish")) {
                // 执行成功，设置单据状态为查看态，刷新
                if (operationResult.isSuccess()) {
                    // The status is switched to view before the refresh is invoked, so a
                    // successfully finished bill is no longer edited.
                    this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                }
            }
        }
        // 操作成功后重新设置必填
        if (operationResult != null && operationResult.isSuccess()) {
            // After any successful operation the must-input marks are set again from the current
            // post pattern.
            this.setTempPositionMustInput();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        // IS_WRITE_BACK_1 guards the tcompany branch and IS_WRITE_BACK_2 guards the tdepartment
        // branch; the other branches put a flag only around their own write to those fields.
        String name = args.getProperty().getName();
        // 调岗后任职组织变更
        if ("tcompany".equals(name)) {
            // Without the flag, a changed company clears the department, since the old department
            // may lie outside the new company.
            String isWriteBack1 = this.getView().getPageCache().get("IS_WRITE_BACK_1");
            // 标识已回填，清除标识后跳出
            if (isWriteBack1 != null) {
                getView().getPageCache().remove("IS_WRITE_BACK_1");
                return;
            }
            // 清空调岗后行政组织
            getModel().setValue("tdepartment", null);
        } else if ("tdepartment".equals(name)) {
            // When the flag is absent the user changed the department, so the position and
            // standard post picked for the old department are cleared.
            String isWriteBack2 = this.getView().getPageCache().get("IS_WRITE_BACK_2");
            // 标识未回填，当前行政组织变更逻辑
            if (isWriteBack2 == null) {
                // 清空调岗后行政职务
                getModel().setValue("tposition", null);
                // 调岗后标准岗位
                getModel().setValue("tstposition", null);
            } else {
                // 标识已回填，清除标识
                getView().getPageCache().remove("IS_WRITE_BACK_2");
            }

            // With pattern "0" or "2" and a company already set, the company is kept; only pattern
            // "1" or an empty company takes the company from the department.
            DynamicObject aCompany = this.getModel().getDataEntity().getDynamicObject("tcompany");
            DynamicObject aOrg = this.getModel().getDataEntity().getDynamicObject("tdepartment");
            // 调岗后岗位模式为组织岗位或任职组织为空
            if ("1".equals(this.getModel().getValue("tpostpattern")) || aCompany == null) {
                // IS_WRITE_BACK_1 is set before the company is taken from the department, so the
                // tcompany branch does not clear that same department. The flag is put only when
                // a company is written, and removed afterwards if that write changed nothing.
                // 反回调岗后任职组织
                if (aOrg != null) {
                    getView().getPageCache().put("IS_WRITE_BACK_1", "1");
                    getModel().setValue("tcompany", aOrg.getDynamicObject("company"));
                    getView().getPageCache().remove("IS_WRITE_BACK_1");
                }
            }

            // A department that is set lets getParamConfig put the configured default post for the
            // current pattern.
            if (aOrg != null) {
                // 带出调岗后岗位
                this.getParamConfig(aOrg);
            }

        } else if ("tpostpattern".equals(name)) {
            // 根据调岗后岗位模式，清空对应岗位输入框
            if ("1".equals(args.getChangeSet()[0].getNewValue())) {
                // New pattern "1" keeps only tposition, "2" keeps only tjob, and any other value,
                // "0" included, keeps only tstposition, clearing the other two post fields. Only
                // the first entry of the change set is read.
                getModel().setValue("tjob", null);
                getModel().setValue("tstposition", null);
            } else if ("2".equals(args.getChangeSet()[0].getNewValue())) {
                getModel().setValue("tposition", null);
                getModel().setValue("tstposition", null);
            } else {
                getModel().setValue("tposition", null);
                getModel().setValue("tjob", null);
            }

            // Both org fields are emptied on any pattern change, so the user picks the
            // organization again under the new pattern.
            getModel().setValue("tdepartment", null);
            getModel().setValue("tcompany", null);
            // The department was just cleared, so aOrg is null here. With pattern "0",
            // getParamConfig returns at its empty check, while pattern "2" still fills tjob from
            // the dismissposi config.
            DynamicObject aOrg = this.getModel().getDataEntity().getDynamicObject("tdepartment");
            // 调岗后岗位带出免职关联信息
            this.getParamConfig(aOrg);
            // The must-input marks follow the new pattern at once, without waiting for a save.
            this.setTempPositionMustInput();
        } else if ("tstposition".equals(name)) {
            // Grade and level depend on the chosen post, so both are cleared before the defaults
            // are worked out again.
            getModel().setValue("tjobgrade", null);
            getModel().setValue("tjoblevel", null);
            // 设置职务级别和职务职级默认值
            setJobLevelAndGradeDefaultValue();
        } else if ("tposition".equals(name)) {
            getModel().setValue("tjobgrade", null);
            getModel().setValue("tjoblevel", null);
            // IS_WRITE_BACK_2 is set before tdepartment is written back. When the tdepartment
            // branch sees it, that branch keeps tposition and tstposition instead of clearing the
            // position that was just chosen. An unchanged department raises no change, so it is
            // removed after.
            DynamicObject tPosition = this.getModel().getDataEntity().getDynamicObject("tposition");
            // 标识行政职务变更已回填组织
            getView().getPageCache().put("IS_WRITE_BACK_2", "1");
            // 回填调岗后行政组织
            getModel().setValue("tdepartment", Objects.isNull(tPosition) ? null : tPosition.getDynamicObject("adminorg"));
            getView().getPageCache().remove("IS_WRITE_BACK_2");
            if (Objects.isNull(tPosition)) {
                // When tposition is emptied, the company is cleared too. The flag stops that
                // clearing from reaching tdepartment through the tcompany branch; an empty company
                // raises no change, so it is removed after.
                getView().getPageCache().put("IS_WRITE_BACK_1", "1");
                getModel().setValue("tcompany", null);
                getView().getPageCache().remove("IS_WRITE_BACK_1");
            }
            // Runs on every position change, the cleared case included, so the grade and level
            // defaults always match the current ranges.
            setJobLevelAndGradeDefaultValue();
        } else if ("tjob".equals(name)) {
            // As with the other post fields, a job change resets grade and level before the
            // single-choice defaults are applied.
            getModel().setValue("tjobgrade", null);
            getModel().setValue("tjoblevel", null);
            // 设置职务级别和职务职级默认值
            setJobLevelAndGradeDefaultValue();
        }
    }

    /**
     * Pattern "0" needs a department and sets tstposition to the dismisspost config only when it
     * is enabled (enable not "0") and its id is among the department's assignable standard post
     * ids. For example, ids [5, 7] and config id 7 give a value, while config id 9 leaves the
     * field as is. Pattern "2" sets tjob from dismissposi when enabled, with or without a
     * department; any other pattern does nothing.
     */
    private void getParamConfig(DynamicObject pOrg) {
        // 调岗后岗位模式
        String pPostPattern = (String) this.getModel().getValue("tpostpattern");
        // 标准岗位
        if ("0".equals(pPostPattern)) {
            if (ObjectUtils.isEmpty(pOrg)) {
                return;
            }
            DynamicObject pstPosition = (DynamicObject) outParamConfigService.getConfigParamVal("dismisspost");
            if (ObjectUtils.isNotEmpty(pstPosition) && !"0".equals(pstPosition.getString("enable"))) {
                // 根据部门获取可分配岗位
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds((Long) pOrg.getLong("boid"));
                if (ObjectUtils.isNotEmpty(standardPositionIds)) {
                    if (standardPositionIds.contains((Long) pstPosition.getLong("id"))) {
                        getModel().setValue("tstposition", pstPosition);
                    }
                }
            }
        } else if ("2".equals(pPostPattern)) {
            // 岗位
            DynamicObject pJob = (DynamicObject) outParamConfigService.getConfigParamVal("dismissposi");
            if (ObjectUtils.isNotEmpty(pJob) && !"0".equals(pJob.getString("enable"))) {
                getModel().setValue("tjob", pJob);
            }
        }
    }

    /**
     * 设置职务级别和职务职级默认值
     */
    private void setJobLevelAndGradeDefaultValue() {
        // Each field gets a value only when its F7 range holds exactly one id. A null, empty or
        // longer range clears it: a grade range of one id sets tjobgrade to that id, while a level
        // range of two ids leaves tjoblevel empty.
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(getView());
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(getView());
        // 设置职务职级
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            getModel().setValue("tjobgrade", jobGradeF7Range.get(0));
        } else {
            getModel().setValue("tjobgrade", null);
        }
        // 设置职务级别
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            getModel().setValue("tjoblevel", jobLevelF7Range.get(0));
        } else {
            getModel().setValue("tjoblevel", null);
        }
    }

    private void initAppRemInfo() {
        // 是否主任职
        String isMainPost = (String) this.getModel().getValue("ismainpost");
        // The main-post label is visible only when ismainpost is "1"; null or any other value
        // hides it.
        this.getView().setVisible(HRStringUtils.equals(isMainPost, "1"), "lbl_ismainpost");
        // 任免类型
        String type = (String) this.getModel().getValue("type");
        // For an appointment or an empty type the label shows apositionname, for a removal it
        // shows rpositionname; any other type leaves the label text untouched.
        Label label = (Label) this.getControl("lbl_arname");

        // 任职
        if (HRStringUtils.equals(type, AppRemTypeEnum.APPOINT.getNumber()) || HRStringUtils.isEmpty(type)) {
            label.setText((String) this.getModel().getValue("apositionname"));
        }
        // 免任
        if (HRStringUtils.equals(type, AppRemTypeEnum.REMOVE.getNumber())) {
            label.setText((String) this.getModel().getValue("rpositionname"));
        }
    }

    private void initTempPositionInfo(String type) {
        // 是否主任职
        String isMainPost = (String) this.getModel().getValue("ismainpost");
        // 免任且主任职
        if (HRStringUtils.equals(type, AppRemTypeEnum.REMOVE.getNumber()) && "1".equals(isMainPost)) {
            // The temporary-position block shows only for a removal whose ismainpost is "1"; every
            // other case hides all three flexes.
            this.getView().setVisible(Boolean.TRUE, "flex_jiantou", "flex_tempp", "flex_tempposition");
        } else {
            this.getView().setVisible(Boolean.FALSE, "flex_jiantou", "flex_tempp", "flex_tempposition");
        }
        // The must-input marks are set whether or not the temporary-position block is visible.
        this.setTempPositionMustInput();
    }

    private void setTempPositionMustInput() {
        // The company, department and pattern fields are always marked required. Only the post
        // field of the current pattern ("0" standard post, "1" position, "2" job) is required, and
        // the other two are not.
        this.setMustInput("tcompany");
        this.setMustInput("tdepartment");
        this.setMustInput("tpostpattern");
        String postPattern = (String) this.getModel().getValue("tpostpattern");
        String positionKey = "";
        if (HRStringUtils.equals(postPattern, "0")) {
            positionKey = "tstposition";
            this.setNotMustInput("tposition");
            this.setNotMustInput("tjob");
        }
        if (HRStringUtils.equals(postPattern, "1")) {
            positionKey = "tposition";
            this.setNotMustInput("tstposition");
            this.setNotMustInput("tjob");
        }
        if (HRStringUtils.equals(postPattern, "2")) {
            positionKey = "tjob";
            this.setNotMustInput("tposition");
            this.setNotMustInput("tstposition");
        }
        // With an empty or unknown pattern positionKey stays empty, so none of the three post
        // fields has its mark changed.
        if (HRStringUtils.isNotEmpty(positionKey)) {
            this.setMustInput(positionKey);
        }
    }

    private void setMustInput(String key){
        // A key with no control on the form is skipped, so this helper does nothing for fields the
        // layout leaves out.
        FieldEdit control = this.getControl(key);
        if (control != null) {
            control.setMustInput(true);
        }
    }

    private void setNotMustInput(String key){
        // Same null guard as setMustInput, turning the mark off only for controls that exist.
        FieldEdit control = this.getControl(key);
        if (control != null) {
            control.setMustInput(false);
        }
    }

    private void initBillInfo() {
        // The title label must exist on the form, since the cast result is used without a null
        // check; the text is a fixed localized string.
        Label label = (Label) this.getControl("activitytitleap");
        label.setText(ResManager.loadKDString("任免协作单", "AppRemCollBillEdit_0", "sihc-soecadm-formplugin"));
    }
}
