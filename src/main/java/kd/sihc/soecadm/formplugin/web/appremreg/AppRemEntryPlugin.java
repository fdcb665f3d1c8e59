/*
 * Manages the entry grids of an appointment and removal registration form. The a-entry grid is
 * edited by the user. The i-entry and r-entry grids are rebuilt by initEntryEntity from the chosen
 * employee's existing position relations, and an org-process tip is attached to the employee
 * field. Changes in the a-entry cascade company, org and position by writing values back. Per-row
 * page-cache flags let the nested change events skip their own clearing step. beforeF7Select
 * narrows each lookup by permission, by the row's company or org, or by entry category, and the
 * duplicate checks reject a second row with the same position, org plus job, or org plus standard
 * position. The a-entry grid is refilled to one row after binding, save, pattern or method
 * changes, and deleting all its rows is cancelled.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.service.config.AppConfigService;
import kd.sdk.sihc.soecadm.business.service.orgProcess.OrgProcessDomainService;
import kd.sdk.sihc.soecadm.dto.OrgProcessDTO;
import kd.sdk.sihc.soecadm.enums.PostPatterEnum;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.external.PersonExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegOperateService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.business.domain.process.OrgProcessHandleDomainService;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 任免登记 分录处理插件
 */

public class AppRemEntryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AppRemRegConstants {

    /**
     * 日志记录类
     */
    private static final Log LOG = LogFactory.getLog(AppRemEntryPlugin.class);
    /**
     * 任免登记 表单服务
     */
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);

    /**
     * 任免登记 操作处理服务
     */
    private static final AppRemRegOperateService APP_REM_REG_OPERATE_SERVICE = kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(AppRemRegOperateService.class);
    /*组织流程处理*/
    private static final OrgProcessHandleDomainService ORGPROCESS_HANDLEDOMAIN_SERVICE = kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(OrgProcessHandleDomainService.class);

    /**
     * Supplies the org process rule read in initOrgProcess; a saved bill shows its stored tip only
     * when this rule is "2".
     */
    private static final AppConfigService APPCONFIG_SERVICE = ServiceFactory.getService(AppConfigService.class);

    /**
     * Loads the process data stored under a saved bill's id, used when initOrgProcess runs with
     * isChoose false.
     */
    private static final OrgProcessDomainService ORGPROCESS_DOMAIN_SERVICE = ServiceFactory.getService(OrgProcessDomainService.class);
    /**
     * 任免类型
     */
    private static final AppointTypeQueryService APPOINT_TYPE_QUERY_SERVICE = ServiceFactory.getService(AppointTypeQueryService.class);

    /**
     * 任免事由分组
     */
    private static final ApptReasonGroupQueryService APPT_REASON_GROUP_QUERY_SERVICE = ServiceFactory.getService(ApptReasonGroupQueryService.class);

    /**
     * 正职信息分录新增按钮
     */
    public static final String AENTRYENTITY_NEW = "aentryentity_new";

    /**
     * 正职信息分录删除按钮
     */
    public static final String AENTRYENTITY_DEL = "aentryentity_del";

    /**
     * 是否回写组织
     */
    public static final String IS_WRITE_BACK_1 = "isWriteBack1";

    /**
     * 是否回写任职机构
     */
    public static final String IS_WRITE_BACK_2 = "isWriteBack2";

    /**
     * 注册事件
     *
     * @param evt the event object
     */
    @Override
    public void registerListener(EventObject evt) {
        // Every lookup field registered below sends its F7 dialog through this plugin's
        // beforeF7Select; a field not registered here gets none of the filters built there.
        super.registerListener(evt);
        addClickListeners(AENTRYENTITY_NEW, AENTRYENTITY_DEL);

        BasedataEdit aCompany = (BasedataEdit) this.getView().getControl("acompany");
        aCompany.addBeforeF7SelectListener(this);

        BasedataEdit aOrg = (BasedataEdit) this.getView().getControl("aorg");
        aOrg.addBeforeF7SelectListener(this);

        BasedataEdit aPosition = (BasedataEdit) this.getView().getControl("aposition");
        aPosition.addBeforeF7SelectListener(this);

        BasedataEdit aStdPosition = (BasedataEdit) this.getView().getControl("astposition");
        aStdPosition.addBeforeF7SelectListener(this);

        BasedataEdit aJob = (BasedataEdit) this.getView().getControl("ajob");
        aJob.addBeforeF7SelectListener(this);

        BasedataEdit aJobLevel = (BasedataEdit) this.getView().getControl("ajoblevel");
        aJobLevel.addBeforeF7SelectListener(this);
        // Batch fill is switched off only for job level and job grade, the two fields that
        // setJobLevelAndGradeDefaultValue also writes into a single row.
        aJobLevel.setF7BatchFill(false);

        BasedataEdit aJobGrade = (BasedataEdit) this.getView().getControl("ajobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
        aJobGrade.setF7BatchFill(false);


        // The r-prefixed type and reason group fields belong to the removal grid; beforeF7Select
        // tells them apart from the a-prefixed ones by name and filters them with category "2"
        // instead of "1".
        BasedataEdit rAppointType = (BasedataEdit) this.getView().getControl("rappointtype");
        rAppointType.addBeforeF7SelectListener(this);

        /*正职信息：任免类型*/
        BasedataEdit aAppointType = (BasedataEdit) this.getView().getControl("aappointtype");
        aAppointType.addBeforeF7SelectListener(this);

        /*免任职信息：任免事由分组*/
        BasedataEdit rApptReasonGroup = (BasedataEdit) this.getView().getControl("rapptreasongroup");
        rApptReasonGroup.addBeforeF7SelectListener(this);

        /*正职信息：任免事由分组*/
        BasedataEdit aApptReasonGroup = (BasedataEdit) this.getView().getControl("aapptreasongroup");
        aApptReasonGroup.addBeforeF7SelectListener(this);

    }

    /**
     * 绑定数据前设置分录可见性、必录项及组织流程提醒
     *
     * @param evt 事件参数
     */

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Column visibility of the i grid is set before binding, so a reopened bill shows only the
        // position columns its rows use; the r grid's visibility is left to the form service.
        iEntryEntityVisible();
        APP_REM_REG_FORM_SERVICE.rEntryEntityVisible(getView());
        // Required flags depend on the stored post pattern, so they are applied here and again
        // whenever apostpattern changes.
        setFieldMustInput();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("aentryentity");
        // A new or emptied bill gets one blank a-entry row so the grid never starts empty;
        // beforeDoOperation then stops the user from deleting down to zero rows.
        if (null == entryEntity || entryEntity.isEmpty()) {
            this.getModel().batchCreateNewEntryRow("aentryentity", 1);
        }
        // false makes the tip come from data stored with the saved bill rather than a fresh
        // lookup; a new bill without an id returns early inside.
        initOrgProcess(false);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // This runs after binding because the r-entry rows and their isremjob values must already
        // be loaded for setREntryEnable to lock the right rows.
        super.afterBindData(eventObject);
        // 免任职信息表格，根据【是否免任职】控制任免类型和任免事由分组是否可编辑
        setREntryEnable();
    }

    /**
     * 在相应操作执行结束后调用。操作成功或失败都调用该事件
     *
     * @param afterDoOperationEventArgs 事件参数
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After save, an empty a-entry grid gets a blank row again only when isaddrecord is false;
        // with isaddrecord true the empty grid is kept.
        if (HRStringUtils.equals(operateKey, "save")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("aentryentity");
            boolean isAddRecord = (boolean) this.getModel().getValue("isaddrecord");
            if (!isAddRecord && (null == entryEntity || entryEntity.isEmpty())) {
                //保存后正职信息分录为空时补一行
                this.getModel().batchCreateNewEntryRow("aentryentity", 1);
            }
        } else if (HRStringUtils.equals(operateKey, "newentry")) {
            /*如果任免类型/任免事由分组只有一条时，新增分录行默认取这一条*/
            setEntryAppRemTypeAndAppRemReasonWhenOnlyOne();
        }
    }


    /**
     * 在值更新后被调用
     *
     * @param args 数据更新事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        DynamicObjectCollection iEntryEntity = this.getModel().getEntryEntity("ientryentity");
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("aentryentity");
        // The focused row index is read once here, and every a-entry branch below writes to it, so
        // they assume the changed field belongs to the focused row.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("aentryentity");
        // Choosing or clearing the employee always rebuilds the i and r grids; a non-empty choice
        // is first checked by verifyCertByEmployee against this app and form.
        if ("employee".equals(name)) {
            BasedataEdit evaltemp = (BasedataEdit) this.getView().getControl("employee");
            evaltemp.hideTips();
            if (!HRObjectUtils.isEmpty(this.getModel().getValue("employee"))) {
                DynamicObject employee = (DynamicObject) this.getModel().getValue("employee");
                String optName = ResManager.loadKDString("选择待任免人员", "AppRemEntryPlugin_7", "sihc-soecadm-formplugin", new Object[0]);
                final String appId = AppMetadataCache.getAppInfo("soecadm").getId();
                final boolean verifyResult = APP_REM_REG_FORM_SERVICE.verifyCertByEmployee(getView(), appId, getView().getEntityId(), employee, optName);
                // A failed check clears the field, which raises this event again with a null
                // employee; that nested run empties the i and r grids and skips the tip, so this
                // run returns without repeating them.
                if (!verifyResult) {
                    this.getModel().setValue("employee", null);
                    return;
                }

            }
            initEntryEntity();
            //选择待任免人员后，展示组织流程详情
            initOrgProcess(true);
        } else if (HRStringUtils.equals("isremjob", name)) {
            if (args.getChangeSet()[0].getNewValue() != null) {
                if (!HRStringUtils.equals("1", args.getChangeSet()[0].getNewValue().toString())) {
                    this.getView().setEnable(false, args.getChangeSet()[0].getRowIndex(), "rappointtype");
                    this.getView().setEnable(false, args.getChangeSet()[0].getRowIndex(), "rapptreasongroup");
                    this.getModel().setValue("rappointtype", null, args.getChangeSet()[0].getRowIndex());
                    this.getModel().setValue("rapptreasongroup", null, args.getChangeSet()[0].getRowIndex());
                } else {
                    this.getView().setEnable(true, args.getChangeSet()[0].getRowIndex(), "rappointtype");
                    this.getView().setEnable(true, args.getChangeSet()[0].getRowIndex(), "rapptreasongroup");
                    // Category "2" is the removal side, matching the filter beforeF7Select applies
                    // to rappointtype and rapptreasongroup.
                    DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("2");
                    DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("2");

                    // Zero or several options leave the field to the user; for example, one type
                    // and three reason groups fill only rappointtype.
                    if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                        //只有一条时 自动带入该条数据
                        this.getModel().setValue("rappointtype", appointType[0].get("id"), args.getChangeSet()[0].getRowIndex());
                    }
                    if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                        //只有一条时 自动带入该条数据
                        this.getModel().setValue("rapptreasongroup", apptReasonGroup[0].get("id"), args.getChangeSet()[0].getRowIndex());
                    }
                }
            }
        } else if ("acompany".equals(name)) {

            // The flag key is the prefix plus the row index, for example "isWriteBack12" for row
            // 2; the aorg branch and isPositionRepeat set it right before they write acompany on
            // purpose.
            String isWriteBack1 = (String) this.getView().getPageCache().get(IS_WRITE_BACK_1 + currentRowIndex);
            String isAddRecord =(String) this.getView().getPageCache().get("isAddRecord");
            // Removing the flag makes it one-shot, so the next manual company change on that row
            // clears org and positions again.
            if (isWriteBack1 != null) {
                //组织回写时不清空任职机构和岗位
                this.getView().getPageCache().remove(IS_WRITE_BACK_1 + currentRowIndex);
                return;
            }
            // A non-empty isAddRecord page-cache value also keeps org and positions, but unlike
            // the write-back flag it is not removed here.
            if (!HRStringUtils.isEmpty(isAddRecord)){
                return;
            }
            // Clearing aorg raises its own change, so the aorg branch below then runs for this row
            // as well.
            this.getModel().setValue("aorg", null, currentRowIndex);
            this.getModel().setValue("aposition", null, currentRowIndex);
            this.getModel().setValue("astposition", null, currentRowIndex);

        } else if ("aorg".equals(name)) {
            // Without a write-back flag or isAddRecord, a new org invalidates the row's position
            // and standard position, so both are cleared.
            String isWriteBack2 = (String) this.getView().getPageCache().get(IS_WRITE_BACK_2 + currentRowIndex);
            String isAddRecord =(String) this.getView().getPageCache().get("isAddRecord");
            if (isWriteBack2 != null || !HRStringUtils.isEmpty(isAddRecord)) {
                //任职机构回写时不清空岗位
                this.getView().getPageCache().remove(IS_WRITE_BACK_2 + currentRowIndex);
            } else {
                this.getModel().setValue("aposition", null, currentRowIndex);
                this.getModel().setValue("astposition", null, currentRowIndex);
            }

            DynamicObject aCompany1 = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("acompany");
            // Pattern "1" is the one that makes the position mandatory, so in that pattern the
            // company always follows the org. In other patterns the company is filled only when it
            // is empty. An empty org or an unchanged company raises no change, so the flag is
            // removed after.
            if ("1".equals(this.getModel().getValue("apostpattern")) || aCompany1 == null) {
                //任职模式是岗位或公司为空时，按任职机构回填公司
                this.getView().getPageCache().put(IS_WRITE_BACK_1 + currentRowIndex, "1");
                // The org is read back from the row, so it is the value just set; the company is
                // written only when that org is not null.
                DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("aorg");
                if (aOrg != null) {
                    this.getModel().setValue("acompany", aOrg.getDynamicObject("company"), currentRowIndex);
                }
                this.getView().getPageCache().remove(IS_WRITE_BACK_1 + currentRowIndex);
            }

            // Both checks run because the row may hold a job or a standard position, depending on
            // pattern; isJobRepeat itself returns unless the pattern is "2".
            isJobRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            isStdPositionRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
        } else if (HRStringUtils.equals("apostpattern", name)) {
            // A new pattern changes which of position, standard position or job is needed, so all
            // a-entry rows are discarded and one blank row is created. Defaults and required flags
            // are then applied again.
            this.getModel().deleteEntryData("aentryentity");
            this.getModel().batchCreateNewEntryRow("aentryentity", 1);
            /*如果任免类型/任免事由分组只有一条时，新增分录行默认取这一条*/
            setEntryAppRemTypeAndAppRemReasonWhenOnlyOne();
            setFieldMustInput();
        } else if (HRStringUtils.equals("appremmethod", name)) {
            // A change of appremmethod resets the a-entry grid the same way but leaves the
            // required flags alone, since they depend only on apostpattern.
            this.getModel().deleteEntryData("aentryentity");
            this.getModel().batchCreateNewEntryRow("aentryentity", 1);
            /*如果任免类型/任免事由分组只有一条时，新增分录行默认取这一条*/
            setEntryAppRemTypeAndAppRemReasonWhenOnlyOne();
        } else if (HRStringUtils.equals("aposition", name)) {
            // Level and grade are cleared first so values chosen for the old position don't
            // survive; setJobLevelAndGradeDefaultValue refills them only when its range holds
            // exactly one id.
            this.getModel().setValue("ajoblevel", null, currentRowIndex);
            this.getModel().setValue("ajobgrade", null, currentRowIndex);
            // Besides rejecting duplicates, this writes the position's adminorg into aorg, or
            // empties org and company when the position was cleared.
            isPositionRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            // 设置职级、职等默认值
            DynamicObject dynamicObject = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("aposition");
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if (HRStringUtils.equals("astposition", name)) {
            // No explicit clearing happens first here, but setJobLevelAndGradeDefaultValue sets
            // both fields to null anyway unless its range holds exactly one id.
            isStdPositionRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if (HRStringUtils.equals("ajob", name)) {
            this.getModel().setValue("ajoblevel", null, currentRowIndex);
            this.getModel().setValue("ajobgrade", null, currentRowIndex);
            isJobRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if (HRStringUtils.equals("isamainpost", name)) {
            // Rows marked "1" are counted across the whole grid, the changed row included. For
            // example, with row 0 already "1", setting row 2 to "1" reaches count 2 at row 2, so
            // row 2 is cleared and the error shows. That clearing raises this branch again, and
            // the recount finds only one.
            int count = 0;
            for (DynamicObject entry : aEntryEntity) {
                String isAMainPost = entry.getString("isamainpost");
                if ("1".equals(isAMainPost)) {
                    count++;
                    if (count > 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("仅可指定一个主任职。", "AppRemEntryPlugin_0", "sihc-soecadm-formplugin", new Object[]{}));
                        this.getModel().setValue("isamainpost", null, currentRowIndex);
                    }
                }
            }
        }
        // billsource and the appremtype handling below run for every property change, outside the
        // if/else chain above.
        String billsource = (String) this.getModel().getValue("billsource");
        if (HRStringUtils.equals("appremtype", name)) {
            // With billsource "0", a type change leaves the grids as they are; any other source
            // rebuilds them from the employee.
            if (!HRStringUtils.equals(billsource, "0")) {
                initEntryEntity();
            }
            String appRemType = (String) this.getModel().getValue("appremtype");
            // Type "2" hides the employee tip; any other type looks the process up again, and
            // initOrgProcess itself also returns early for "2".
            if ("2".equals(appRemType)) {
                BasedataEdit employee = (BasedataEdit) this.getView().getControl("employee");
                employee.hideTips();
            } else {
                //选择待任免人员后，展示组织流程详情
                initOrgProcess(true);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each branch adds filters to the lookup of the field being opened; fields not named here
        // get no filters from this plugin.
        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("aentryentity");
        // The company, org and position branches read the focused a-entry row, so each lookup
        // reflects that row's current values.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("aentryentity");
        //拿行政组织过滤
        if ("acompany".equals(name)) {
            //按组织类型过滤
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            // Only the two admin org standard types listed here may be picked as a company, on top
            // of the permission filter.
            QFilter adminOrgTypeQFilter = new QFilter("orgtype.adminorgtypestd.id", "in", ImmutableList.of(1010L, 1020L));

            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            beforeF7SelectEvent.addCustomQFilter(adminOrgTypeQFilter);

            //添加标识：组织列表隐藏结构项目参数
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");

        } else if ("aorg".equals(name)) {
            //添加标识：组织列表隐藏结构项目参数
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");

            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            // With no company on the row, only the permission filter applies; otherwise the
            // company's boid is expanded by batchGetAllSubOrg and orgs are limited to those whose
            // company is among the returned orgId values.
            DynamicObject aCompany1 = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("acompany");
            if (aCompany1 != null) {
                Long aCompanyBoId = aCompany1.getLong("boid");
                LOG.info("AppRemEntry.beforeF7Select.aCompanyBoId:{}", aCompanyBoId);
                LOG.info("AppRemEntry.beforeF7Select.aCompanyId:{}", aCompany1.getLong("id"));
                List<Map<String, Object>> result = AuthorityExternalService.batchGetAllSubOrg(ImmutableList.of(aCompanyBoId));
                LOG.info("AppRemEntry.beforeF7Select.result:{}", result);
                // An empty sub-org result adds no company filter, so the list falls back to the
                // orgs the permission filter allows.
                if (ObjectUtils.isNotEmpty(result)) {
                    List<Long> collect = result.stream().map(stringObjectMap -> (Long) stringObjectMap.get("orgId")).collect(Collectors.toList());
                    QFilter filter = new QFilter("company", "in", collect);
                    beforeF7SelectEvent.addCustomQFilter(filter);
                }
            }

        } else if ("astposition".equals(name)) {
            // Standard positions are filtered only once an org is chosen, by matching their boid
            // against the ids returned for the org's boid.
            DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("aorg");
            if (aOrg != null) {
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(aOrg.getLong("boid"));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("boid", "in", standardPositionIds));
            }
        } else if ("aposition".equals(name)) {
            // The permission filter is applied to the position's adminorg field rather than its
            // id.
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            // Positions already on any row, the current one included, are excluded, so a duplicate
            // is usually blocked before isPositionRepeat runs.
            List<Long> hasSelectAPositionIdList = (List<Long>) aEntryEntity.stream()
                    .map(dynamicObject -> dynamicObject.getLong("aposition.id"))
                    .collect(Collectors.toList());
            beforeF7SelectEvent.addCustomQFilter(
                    new QFilter("id", "not in", hasSelectAPositionIdList));
        } else if ("ajob".equals(name)) {
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("ajoblevel".equals(name)) {
            JobSelectDomainService.handleJobLevelF7SelectEvt(getView(), beforeF7SelectEvent);
        } else if ("ajobgrade".equals(name)) {
            JobSelectDomainService.handleJobGradeF7SelectEvt(getView(), beforeF7SelectEvent);
        } else if ("rappointtype".equals(name) || "aappointtype".equals(name)) {
            /* 设置任免类型的过滤条件*/
            String appremType = "aappointtype".equals(name) ? "1" : "2";
            // Names starting with a map to category "1" and r names to "2", the same split used
            // when a single option is filled in by default.
            QFilter appremTypeFilter = ServiceFactory.getService(AppointTypeQueryService.class).getAppointTypeFilter(appremType);
            beforeF7SelectEvent.addCustomQFilter(appremTypeFilter);
        } else if ("rapptreasongroup".equals(name) || "aapptreasongroup".equals(name)) {
            /* 设置任免事由分组的过滤条件*/
            String appremType = "aapptreasongroup".equals(name) ? "1" : "2";
            // Reason groups follow the same mapping: the a field filters by "1" and the r field by
            // "2".
            QFilter reasonGroupFilter = ServiceFactory.getService(ApptReasonGroupQueryService.class).getApptReasonGroupFilter(appremType);
            beforeF7SelectEvent.addCustomQFilter(reasonGroupFilter);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only deleteentry is checked; every other operation passes through unchanged.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("aentryentity");
            EntryGrid entryGrid = this.getControl("aentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Cancelling when every row is selected keeps at least one a-entry row; for example, 3
            // of 3 selected rows are refused, while 2 of 3 are deleted.
            if (aEntryEntity.size() == selectRows.length) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "ConfirmTraPlugin_3", "sihc-soecadm-formplugin", new Object[]{}));
                args.setCancel(true);
            }
        }
    }

    /**
     * Locks type and reason group on each r-entry row whose isremjob is not "1", null included,
     * and unlocks the rest. This is the same per-row rule the isremjob branch applies on change.
     */
    private void setREntryEnable() {
        DynamicObjectCollection rEntryEntity = this.getModel().getEntryEntity("rentryentity");
        for (int index = 0; index < rEntryEntity.size(); index++) {
            DynamicObject entry = (DynamicObject) rEntryEntity.get(index);
            String isremjob = entry.getString("isremjob");
            if (!HRStringUtils.equals("1", isremjob)) {
                this.getView().setEnable(false, index, "rappointtype", "rapptreasongroup");
            } else {
                this.getView().setEnable(true, index, "rappointtype", "rapptreasongroup");
            }
        }
    }

    /**
     * Exactly one of the three fields becomes required for pattern "0", "1" or "2"; any other
     * value, null included, leaves none of them required.
     */
    private void setFieldMustInput() {
        String aPostPattern = (String) this.getModel().getValue("apostpattern");
        // 按任职模式设置必录
        BasedataEdit aStPosition = (BasedataEdit) this.getControl("astposition");
        aStPosition.setMustInput("0".equals(aPostPattern));
        BasedataEdit aPosition = (BasedataEdit) this.getControl("aposition");
        aPosition.setMustInput("1".equals(aPostPattern));

        BasedataEdit aJob = (BasedataEdit) this.getControl("ajob");
        aJob.setMustInput("2".equals(aPostPattern));

    }

    /**
     * 任免岗位(不能重复)
     *
     * @param aEntryEntity
     * @param iEntryEntity
     * @param currentRowIndex
     */
    private void isPositionRepeat(DynamicObjectCollection aEntryEntity, DynamicObjectCollection iEntryEntity, int currentRowIndex) {
        // An empty position empties the row's org and company. A flag is set before each write, so
        // the nested aorg and acompany changes skip the clearing that would otherwise follow.
        DynamicObject aPosition = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("aposition");
        if (aPosition == null) {
            this.getView().getPageCache().put(IS_WRITE_BACK_2 + currentRowIndex, "1");
            this.getModel().setValue("aorg", null, currentRowIndex);
            this.getView().getPageCache().put(IS_WRITE_BACK_1 + currentRowIndex, "1");
            this.getModel().setValue("acompany", null, currentRowIndex);
            return;
        }
        // Rows with the same position id are counted, the current row included, so a count above 1
        // means another row has it. For example, the same position on rows 0 and 2, with row 2
        // edited, reaches 2 at row 2 and clears it. That clearing raises another aposition change,
        // which lands in the empty-position path above.
        int count = 0;
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject aPositionEx = entry.getDynamicObject("aposition");
            if (aPositionEx == null) {
                continue;
            }
            if (aPosition.getLong("id") == aPositionEx.getLong("id")) {
                count++;
                if (count > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的岗位，请重新选择。", "AppRemEntryPlugin_2", "sihc-soecadm-formplugin", new Object[]{}));
                    this.getModel().setValue("aposition", null, currentRowIndex);
                    return;
                }
            }
        }

        //根据岗位回写任职机构
        this.getView().getPageCache().put(IS_WRITE_BACK_2 + currentRowIndex, "1");
        // Writing the position's adminorg into aorg runs the aorg branch, which keeps the position
        // because of the flag and may fill the company from that org.
        this.getModel().setValue("aorg", aPosition.getDynamicObject("adminorg"), currentRowIndex);
    }

    /**
     * 任免职务(不能重复)
     *
     * @param aEntryEntity
     * @param iEntryEntity
     * @param currentRowIndex
     */
    private void isJobRepeat(DynamicObjectCollection aEntryEntity, DynamicObjectCollection iEntryEntity, int currentRowIndex) {

        // Job duplicates are checked only under pattern "2", the pattern that makes ajob required,
        // and only when the row has both a job and an org.
        String aPostPattern = (String) this.getModel().getValue("apostpattern");
        if (!"2".equals(aPostPattern)) {
            return;
        }

        DynamicObject aJob = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("ajob");
        DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("aorg");
        if (aJob == null || aOrg == null) {
            return;
        }

        // A row counts only when both its org id and job id match the current row, so the same job
        // under two different orgs passes.
        int count = 0;
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject aOrgEx = entry.getDynamicObject("aorg");
            DynamicObject aJobEx = entry.getDynamicObject("ajob");
            if (aJobEx == null || aOrgEx == null) {
                continue;
            }
            if (aOrg.getLong("id") == aOrgEx.getLong("id") && aJob.getLong("id") == aJobEx.getLong("id")) {
                count++;
                if (count > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的职位，请重新选择。", "AppRemEntryPlugin_4", "sihc-soecadm-formplugin", new Object[]{}));
                    this.getModel().setValue("ajob", null, currentRowIndex);
                }
            }
        }
    }

    /**
     * 任免标准岗位(不能重复)
     *
     * @param aEntryEntity
     * @param iEntryEntity
     * @param currentRowIndex
     */
    @ExcludeGeneratedReport
    private void isStdPositionRepeat(DynamicObjectCollection aEntryEntity, DynamicObjectCollection iEntryEntity, int currentRowIndex) {

        // Unlike the job check, this one runs under every pattern. It returns unless the row has
        // both a standard position and an org, and a duplicate means another row holds the same
        // pair.
        DynamicObject aStdPosition = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("astposition");
        DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("aorg");
        if (aStdPosition == null || aOrg == null) {
            return;
        }

        int count = 0;
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject aOrgEx = entry.getDynamicObject("aorg");
            DynamicObject aStdPositionEx = entry.getDynamicObject("astposition");
            if (aStdPositionEx == null || aOrgEx == null) {
                continue;
            }
            if (aOrg.getLong("id") == aOrgEx.getLong("id") && aStdPosition.getLong("id") == aStdPositionEx.getLong("id")) {
                count++;
                if (count > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的标准岗位，请重新选择。", "AppRemEntryPlugin_6", "sihc-soecadm-formplugin", new Object[]{}));
                    this.getModel().setValue("astposition", null, currentRowIndex);
                }
            }
        }
    }

    /**
     * I身份分录赋值
     *
     * @param listEmpposorgrels
     * @param existIds
     * @param isCadre
     * @param posTypes
     */
    private void initIEntryEntity(List<Map<String, Object>> listEmpposorgrels, List<Long> existIds, boolean isCadre, List<Long> posTypes) {
        // Rows are kept only when their postype is in posTypes. A non-cadre gets all such
        // relations, a cadre only those whose id is also in existIds, and a cadre with empty
        // existIds gets no rows.
        LOG.info("AppRemEntry.initIEntryEntity.listEmpposorgrels.new:{}", listEmpposorgrels.size());

        if (!isCadre) {
            List<Map<String, Object>> empposrelList = listEmpposorgrels.stream()
                    .filter(rel -> posTypes.contains((Long) rel.get("postype_id")))
                    .collect(Collectors.toList());
            // Rows are created in one batch and then written by index 0 to n-1, which relies on
            // initEntryEntity having emptied the grid first.
            this.getModel().batchCreateNewEntryRow("ientryentity", empposrelList.size());
            for (int index = 0; index < empposrelList.size(); index++) {
                Map<String, Object> empposrel = empposrelList.get(index);
                setIEntryEntityValue(empposrel, index);
            }
        } else if (!existIds.isEmpty()) {
            List<Map<String, Object>> empposrelList = listEmpposorgrels.stream()
                    .filter(rel -> existIds.contains((Long) rel.get("id")))
                    .filter(rel -> posTypes.contains((Long) rel.get("postype_id")))
                    .collect(Collectors.toList());
            this.getModel().batchCreateNewEntryRow("ientryentity", empposrelList.size());
            for (int index = 0; index < empposrelList.size(); index++) {
                Map<String, Object> empposrel = empposrelList.get(index);
                setIEntryEntityValue(empposrel, index);
            }
        }
        // Visibility is recomputed after filling because it depends on the post patterns of the
        // rows just written.
        iEntryEntityVisible();
    }

    /**
     * Writes one relation map into i-grid row index. Only the field matching apositiontype is set,
     * so a relation with the JOB number fills ijob and leaves iposition and istposition empty.
     */
    private void setIEntryEntityValue(Map<String, Object> empposrel, int index) {
        Long companyId = (Long) empposrel.get("company_id");
        this.getModel().setValue("icompany", companyId, index);

        Long adminOrgId = (Long) empposrel.get("adminorg_id");
        this.getModel().setValue("iorg", adminOrgId, index);

        String aPositionType = (String) empposrel.get("apositiontype");
        this.getModel().setValue("ipostpattern", aPositionType, index);
        if (HRStringUtils.equals(aPositionType, PostPatterEnum.POSITION.getNumber())) {
            Long positionId = (Long) empposrel.get("position_id");
            this.getModel().setValue("iposition", positionId, index);
        } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.STDPOSITION.getNumber())) {
            Long stdPositionId = (Long) empposrel.get("stdposition_id");
            this.getModel().setValue("istposition", stdPositionId, index);
        } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.JOB.getNumber())) {
            Long jobId = (Long) empposrel.get("job_id");
            this.getModel().setValue("ijob", jobId, index);
        }

        Long posType = (Long) empposrel.get("postype_id");
        this.getModel().setValue("ipostype", posType, index);

        String isPrimary = (String) empposrel.get("isprimary");
        this.getModel().setValue("isimainpost", isPrimary, index);

        Long depEmpId = (Long) empposrel.get("depemp_id");
        this.getModel().setValue("idepemp", depEmpId, index);
    }

    /**
     * 初始化分录
     */
    private void initEntryEntity() {
        // Both derived grids are emptied before anything else, so clearing the employee leaves
        // them empty and a new employee's rows never mix with the previous one's.
        this.getModel().deleteEntryData("rentryentity");
        this.getModel().deleteEntryData("ientryentity");
        DynamicObject employee = (DynamicObject) this.getModel().getValue("employee");
        if (employee == null) {
            return;
        }
        long employeeId = employee.getLong("id");
        // 查询基本信息
        List<Map<String, Object>> listEmpposorgrels = PersonDomainService.getListEmpposorgrels(employeeId);
        // 排序
        listEmpposorgrels = APP_REM_REG_OPERATE_SERVICE.empSorted(listEmpposorgrels);
        // The emptiness check comes after sorting, so empSorted receives the raw list even when it
        // is empty.
        if (ObjectUtils.isEmpty(listEmpposorgrels)) {
            return;
        }
        // One position type id is collected per relation, duplicates included; getPosType turns
        // them into the posTypes list that both grids filter on.
        List<Long> posTypeIdList = new ArrayList<>(10);
        for (Map<String, Object> listEmpposorgrel : listEmpposorgrels) {
            Long posTypeId = (Long) listEmpposorgrel.get("postype_id");
            posTypeIdList.add(posTypeId);
        }

        // 查询员工是否为干部
        boolean isCadre = PersonExternalService.isCadre(employeeId);
        List<Long> existIds;
        // For a cadre, existIds holds the relation ids that already have an appointment-removal
        // relation. A non-cadre gets an empty list, which makes initREntryEntity return without
        // adding rows.
        if (isCadre) {
            // 查找免任职信息
            List<Long> empposrelIds = listEmpposorgrels.stream().map(rel -> (Long) rel.get("id")).collect(Collectors.toList());
            DynamicObject[] appRemRels = AppRemHRPIService.getAppRemRelByEmpposrelIds(empposrelIds);
            // 干部取已有任免关系对应的任职经历
            existIds = Arrays.stream(appRemRels).map(rel -> rel.getLong("empposrel.id")).collect(Collectors.toList());
        } else {
            existIds = Lists.newArrayListWithCapacity(16);
        }
        List<Long> posTypes = PersonDomainService.getPosType(posTypeIdList);

        // The i grid is filled before the r grid from the same sorted list, so both keep the order
        // produced by empSorted.
        initIEntryEntity(listEmpposorgrels, existIds, isCadre, posTypes);
        initREntryEntity(listEmpposorgrels, existIds, posTypes);
    }

    /**
     * isChoose true looks up the employee's current processes, and false rebuilds the tip for a
     * saved bill from data stored under its id. In both cases nothing happens without an employee
     * or when appremtype is "2".
     */
    private void initOrgProcess(boolean isChoose) {
        DynamicObject employee = (DynamicObject) this.getModel().getValue("employee");
        if (employee == null) {
            return;
        }
        String appremType = (String)this.getModel().getValue("appremtype");
        if ("2".equals(appremType)) {
            return;
        }
        long employeeId = employee.getLong("id");
        BasedataEdit evaltemp = (BasedataEdit) this.getView().getControl("employee");
        String detailStr = "";
        if (isChoose) {
            //选择待任免人员，展示组织流程详情
            Map<Long, Object> orgProcessWithEmployees = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessWithEmployees(Lists.newArrayList(employeeId));
            if (!HRMapUtils.isEmpty(orgProcessWithEmployees)) {
                List<OrgProcessDTO> orgProcessDTOs = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessDTOs((List) orgProcessWithEmployees.get(employeeId));
                if (CollectionUtils.isNotEmpty(orgProcessDTOs)) {
                    detailStr = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessDetail(orgProcessDTOs);
                }

            }
        } else {
            //已选择待任免人员，初始化单据时展示组织流程详情
            Long billId = (Long) this.getModel().getValue("id");

            // A bill without an id, or with id 0, has no stored process data, so no tip is built.
            if (billId == null || billId == 0L) {
                //新增
                return;
            }
            String orgProcessRule = APPCONFIG_SERVICE.getOrgProcessRule();
            // A stored tip is shown only when the app's org process rule is "2" and the bill's
            // isprocess flag is true; otherwise any tip already on the field is hidden.
            if (!"2".equals(orgProcessRule)) {
                //未配置组织流程提醒，不提醒
                evaltemp.hideTips();
                return;
            }
            boolean isProcess = (boolean) this.getModel().getValue("isprocess");
            if (!isProcess) {
                evaltemp.hideTips();
                return;
            }
            //获取单据对应的组织流程数据
            DynamicObject[] orgProcessDatas = ORGPROCESS_DOMAIN_SERVICE.getOrgProcessData("soecadm_appremreg", billId, employeeId);
            detailStr = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessDetail(orgProcessDatas);
        }
        //查看详情
        Tips ctlTips = new Tips();
        // The tip is attached to the employee field with a warning icon; its content is detailStr,
        // which stays empty when no process text was produced.
        ctlTips.setTitle(new LocaleString(ResManager.loadKDString("任免提醒", "AppRemEntryPlugin_8", "sihc-soecadm-formplugin", new Object[0])));
        ctlTips.setContent(new LocaleString(detailStr));
        ctlTips.setType("text");
        ctlTips.setIconClassName("kdfont kdfont-jinggao");
        evaltemp.addTips(ctlTips);
    }

    /**
     * R免任职分录赋值
     *
     * @param listEmpposorgrels
     * @param existIds
     * @param posTypes
     */
    @ExcludeGeneratedReport
    private void initREntryEntity(List<Map<String, Object>> listEmpposorgrels, List<Long> existIds, List<Long> posTypes) {

        // Without existing relation ids the r grid stays empty, which is the case for every
        // non-cadre.
        if (existIds.isEmpty()) {
            return;
        }

        // These are the same id and postype filters as in the cadre branch of initIEntryEntity, so
        // for a cadre the r rows match the i rows one to one and in the same order.
        List<Map<String, Object>> empposrelList = listEmpposorgrels.stream()
                .filter(rel -> existIds.contains((Long) rel.get("id")))
                .filter(rel -> posTypes.contains((Long) rel.get("postype_id")))
                .collect(Collectors.toList());

        this.getModel().batchCreateNewEntryRow("rentryentity", empposrelList.size());

        // The removal-side options are fetched once for all rows; each row gets a default only
        // when exactly one type or reason group exists.
        DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("2");
        DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("2");

        for (int index = 0; index < empposrelList.size(); index++) {
            Map<String, Object> empposrel = empposrelList.get(index);
            Long companyId = (Long) empposrel.get("company_id");
            this.getModel().setValue("rcompany", companyId, index);

            Long adminOrgId = (Long) empposrel.get("adminorg_id");
            this.getModel().setValue("rorg", adminOrgId, index);

            String aPositionType = (String) empposrel.get("apositiontype");
            this.getModel().setValue("rpostpattern", aPositionType, index);
            // As in setIEntryEntityValue, only the field matching the relation's post pattern is
            // filled.
            if (HRStringUtils.equals(aPositionType, PostPatterEnum.POSITION.getNumber())) {
                this.getModel().setValue("rposition", empposrel.get("position_id"), index);
            } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.JOB.getNumber())) {
                this.getModel().setValue("rjob", empposrel.get("job_id"), index);
            } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.STDPOSITION.getNumber())) {
                this.getModel().setValue("rstposition", empposrel.get("stdposition_id"), index);
            }

            Long posType = (Long) empposrel.get("postype_id");
            this.getModel().setValue("rpostype", posType, index);
            String isPrimary = (String) empposrel.get("isprimary");
            this.getModel().setValue("isrmainpost", isPrimary, index);

            Long depEmpId = (Long) empposrel.get("depemp_id");
            this.getModel().setValue("rdepemp", depEmpId, index);

            // The relation id is stored on the row in rempposorgrelid and is also used for the
            // per-row cadre category lookup below.
            Long empPosOrgRelId = (Long) empposrel.get("id");
            this.getModel().setValue("rempposorgrelid", empPosOrgRelId, index);

            // 根据任免关系获取干部类别
            DynamicObject appointRemoveRelDyn = AppRemHRPIService.getAppointRemoveRelDyn(empPosOrgRelId);
            if (!HRObjectUtils.isEmpty(appointRemoveRelDyn)) {
                DynamicObject cadrecat = appointRemoveRelDyn.getDynamicObject("cadrecat");
                if (!HRObjectUtils.isEmpty(cadrecat)) {
                    getModel().setValue("rcadrecategory", cadrecat, index);
                }
            }
            /*任免类型/任免事由分组只有一条时默认带出*/
            if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                this.getModel().setValue("rappointtype", appointType[0].get("id"), index);
            }

            if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                this.getModel().setValue("rapptreasongroup", apptReasonGroup[0].get("id"), index);
            }
        }
        // Visibility is reapplied after the rows exist, so the columns follow the new content.
        APP_REM_REG_FORM_SERVICE.rEntryEntityVisible(getView());
    }

    /**
     * All three columns are hidden first, and then each row reveals the one for its pattern: "0"
     * shows istposition, "1" shows iposition, and anything else shows ijob. For example, rows of
     * "1" and "2" show iposition and ijob. With no rows, all three stay hidden.
     */
    private void iEntryEntityVisible() {
        DynamicObjectCollection iEntryEntity = this.getModel().getEntryEntity("ientryentity");

        this.getView().setVisible(false, "iposition", "istposition", "ijob");
        for (DynamicObject entry : iEntryEntity) {
            String postPattern = entry.getString("ipostpattern");

            if ("0".equals(postPattern)) {
                this.getView().setVisible(true, "istposition");
            } else if ("1".equals(postPattern)) {
                this.getView().setVisible(true, "iposition");
            } else {
                this.getView().setVisible(true, "ijob");
            }
        }
    }

    /**
     * 职等/职级可选范围只有一条时带出默认值，否则清空
     *
     * @param currentRowIndex
     */
    private void setJobLevelAndGradeDefaultValue(int currentRowIndex) {
        // Both ranges are computed from the current view; for example, a grade range of one id
        // fills that id, while a level range of three ids clears ajoblevel.
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(getView());
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(getView());
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            this.getModel().setValue("ajobgrade", jobGradeF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("ajobgrade", null, currentRowIndex);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            this.getModel().setValue("ajoblevel", jobLevelF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("ajoblevel", null, currentRowIndex);
        }
    }

    /**
     * 如果任免类型/任免事由分组只有一条时，正职信息分录最后一行默认取这一条
     */
    private void setEntryAppRemTypeAndAppRemReasonWhenOnlyOne() {
        // Uses category "1", the a-entry side, and touches only the last row, so after newentry or
        // a grid reset it fills the row just added; an empty grid is left alone.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("aentryentity");
        DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("1");
        DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("1");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            int lastIndex = entryEntity.size() - 1;
            if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                //只有一条时 自动带入该条数据
                this.getModel().setValue("aappointtype", appointType[0].get("id"), lastIndex);
            }
            if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                //只有一条时 自动带入该条数据
                this.getModel().setValue("aapptreasongroup", apptReasonGroup[0].get("id"), lastIndex);
            }
        }

    }

}
