/*
 * Runs the confirm-transfer dialog for an appointment/removal registration whose id arrives as the
 * "id" custom parameter from the parent form. beforeBindData loads the registration, limits the
 * selectable actual transfer date, and pre-fills the proposed company, organization and position
 * from the main post, followed by configured defaults. propertyChanged cascades clears and
 * back-fills among company, organization and position, using two page-cache flags so that values
 * written by the code are not cleared again. beforeF7Select narrows each picker. click re-checks
 * status and dates, saves the proposed position through updateAppRemMobInfo, and reports success
 * to the parent through its "confirmtran" parameter.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import com.google.common.collect.ImmutableList;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.service.appremcoll.AppRemCollApplicationServiceImpl;
import kd.sihc.soecadm.business.application.service.appremreg.AppRemRegApplicationService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.dto.appremreg.PositionInfo;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 任免登记单 - 确认调动界面
 */
public class ConfirmTraPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AppRemRegConstants {
    private static final Log logger = LogFactory.getLog(ConfirmTraPlugin.class);
    /**
     * Page-cache key set just before this plugin writes pcompany itself, so that the pcompany
     * change handler consumes the flag and keeps the organization and positions instead of
     * clearing them.
     */
    public static final String IS_WRITE_BACK_1 = "isWriteBack1";
    /**
     * Page-cache key set when pposition changes, so that the porg change that follows keeps
     * pposition and pstposition instead of clearing them as it would after a user edit.
     */
    public static final String IS_WRITE_BACK_2 = "isWriteBack2";
    /**
     * Services are held statically and fetched once from ServiceFactory, so every instance of this
     * plugin shares them.
     */
    private static final AppRemRegQueryService appRemRegQueryService = ServiceFactory.getService(AppRemRegQueryService.class);
    private static final AppRemRegApplicationService appRemRegApplicationService = ServiceFactory.getService(AppRemRegApplicationService.class);
    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);
    private static final AppRemCollApplicationServiceImpl appRemCollApplicationService = ServiceFactory.getService(AppRemCollApplicationServiceImpl.class);

    /**
     * This plugin is the only BeforeF7SelectListener registered for the seven basedata fields, and
     * beforeF7Select branches on the property name, so a field added here needs a matching branch
     * there.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit pCompany = this.getView().getControl("pcompany");
        pCompany.addBeforeF7SelectListener(this);
        BasedataEdit pOrg = this.getView().getControl("porg");
        pOrg.addBeforeF7SelectListener(this);
        BasedataEdit pPosition = this.getView().getControl("pposition");
        pPosition.addBeforeF7SelectListener(this);
        BasedataEdit pStdPosition = this.getView().getControl("pstposition");
        pStdPosition.addBeforeF7SelectListener(this);
        BasedataEdit pJob = this.getView().getControl("pjob");
        pJob.addBeforeF7SelectListener(this);
        BasedataEdit jobGrade = this.getView().getControl("mjobgrade");
        jobGrade.addBeforeF7SelectListener(this);
        BasedataEdit jobLevel = this.getView().getControl("mjoblevel");
        jobLevel.addBeforeF7SelectListener(this);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Resets the parent's "confirmtran" flag so that a "true" left by an earlier dialog is not
        // read as success; it is set again only at the end of a successful confirm in click.
        this.getView().getParentView().getFormShowParameter().setCustomParam("confirmtran", null);
        Long id = (Long) getView().getFormShowParameter().getCustomParam("id");
        DynamicObject appRemReg = appRemRegQueryService.getAppRemRegInfo(id);
        String fullName = appRemReg.getDynamicObject("appremper").getString("name");
        this.getModel().setValue("name", fullName);
        // 实际调动日期>=最晚的免职实际生效日期+1天
        DynamicObjectCollection rEntryEntity = appRemReg.getDynamicObjectCollection("rentryentity");
        // Entries without an actual removal date are dropped and the rest sorted ascending, so the
        // last element holds the latest date; e.g. 3 Mar and 10 Mar give 10 Mar and an earliest
        // selectable date of 11 Mar.
        List<DynamicObject> rEntryEntitySorted = (List<DynamicObject>) rEntryEntity.stream().filter(entry -> entry.getDate("racteffdate") != null)
                .sorted(Comparator.comparing(entry -> entry.getDate("racteffdate"))).collect(Collectors.toList());
        // Holds the latest removal effective date, or null when no entry has one; the next bound
        // is compared against it.
        Date minDate = null;
        if (rEntryEntitySorted.size() > 0) {
            minDate = rEntryEntitySorted.get(rEntryEntitySorted.size() - 1).getDate("racteffdate");
            Calendar cal = Calendar.getInstance();
            cal.setTime(minDate);
            cal.add(Calendar.DATE, 1);
            DateEdit realMoveDateAp = (DateEdit) this.getControl("realmovedate");
            realMoveDateAp.setMinDate(cal.getTime());
        }
        // 实际调动日期>=最新全职免试试用期人员采集终止时间+1天
        List<Long> appRemIdList = appRemRegQueryService.getAllRecPerRemId(appRemReg.getLong("appremper.id"));
        Date latestFinishDate = appRemCollApplicationService.latestFullTimeExemptCollFinishTime(appRemIdList);
        // The collection finish date replaces the lower bound only when it is later than the
        // removal date, or when there is no removal date, so the stricter bound wins; e.g. removal
        // 10 Mar and finish 15 Mar give a minimum of 16 Mar.
        if (ObjectUtils.isNotEmpty(latestFinishDate) && (minDate == null || latestFinishDate.after(minDate))) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(latestFinishDate);
            cal.add(Calendar.DATE, 1);
            DateEdit realMoveDateAp = (DateEdit) this.getControl("realmovedate");
            realMoveDateAp.setMinDate(cal.getTime());
        }
        // 实际调动时间<主任职实际生效时间
        DynamicObjectCollection aEntryEntity = appRemReg.getDynamicObjectCollection("aentryentity");
        // Each main-post entry with an actual effective date sets the maximum to that date minus
        // one day; if several such entries exist, the last one iterated decides the bound.
        for (DynamicObject entry : aEntryEntity) {
            String isAMainPost = entry.getString("isamainpost");
            if ("1".equals(isAMainPost)) {
                Date aActEffDate = entry.getDate("aacteffdate");
                if (aActEffDate != null) {
                    DateEdit realMoveDateAp = (DateEdit) this.getControl("realmovedate");
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(aActEffDate);
                    cal.add(Calendar.DATE, -1);
                    realMoveDateAp.setMaxDate(cal.getTime());
                }
            }
        }
        // 任免方式
        String aPostPattern = appRemReg.getString("apostpattern");
        // The pattern is copied before setFieldMustInput, which reads ppostpattern from the model
        // to decide the required fields.
        this.getModel().setValue("ppostpattern", aPostPattern);
        setFieldMustInput();
        // 主任职的任职单位、行政组织、职务——>拟调任单位、拟调任组织、拟调任职务，再按配置带值
        for (DynamicObject entry : aEntryEntity) {
            String isAMainPost = entry.getString("isamainpost");
            if ("1".equals(isAMainPost)) {
                DynamicObject aCompany = entry.getDynamicObject("acompany");
                DynamicObject aOrg = entry.getDynamicObject("aorg");
                DynamicObject aPosition = entry.getDynamicObject("aposition");
                this.getModel().setValue("pcompany", aCompany);
                this.getModel().setValue("porg", aOrg);
                this.getModel().setValue("pposition", aPosition);
            }
        }
        // Must run after the loop, since the configured standard position is accepted only if it
        // belongs to the porg just filled; grade and level defaults are then computed from the
        // resulting selection.
        getParamConfig(this.getModel().getDataEntity().getDynamicObject("porg"));
        setJobLevelAndGradeDefaultValue();
    }

    @Override
    @ExcludeGeneratedReport
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            // The authorization check runs as an operation on the parent view; if it fails, the
            // dialog closes without saving anything.
            OperationResult confirmtran = this.getView().getParentView().invokeOperation("confirmtran_auth");
            if (!confirmtran.isSuccess()) {
                this.getView().close();
                return;
            }
            Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
            // Reloads the registration instead of reusing the bind-time copy, so the status checks
            // see its current state.
            DynamicObject appRemReg = appRemRegQueryService.getAppRemRegInfo(id);
            String validStatus = appRemReg.getString("validstatus");
            // Registrations with validstatus "2" are refused, and only movestatus "A" may go on to
            // the date checks.
            if ("2".equals(validStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅任免状态为任免流程中/任免生效状态为待生效的单据允许确认调动。",
                        "ConfirmTraPlugin_10", "sihc-soecadm-formplugin"));
                return;
            }
            String moveStatus = appRemReg.getString("movestatus");
            if (!("A".equals(moveStatus))) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅待调动的单据允许确认调动。",
                        "ConfirmTraPlugin_8", "sihc-soecadm-formplugin"));
                return;
            }
            // 1.校验实际调动日期：实际调动日期<主任职实际生效日期
            Date realMoveDate = (Date) this.getModel().getValue("realmovedate");
            Date mainPostEffectiveDate = appRemRegQueryService.getAppRemRegMainPostEffectiveDate(appRemReg);
            Date currDate = new Date();
            // When there is no main-post effective date, both checks below are skipped and
            // realMoveDate keeps its time part until verifyLatestFullTimeExemptCollFinishTime
            // normalizes it.
            if (mainPostEffectiveDate != null) {
                try {
                    if (mainPostEffectiveDate != null) {
                        // Formatting to yyyy-MM-dd and parsing back drops the time of day, so the
                        // comparisons below are by calendar day; a ParseException is rethrown
                        // unchecked.
                        mainPostEffectiveDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(mainPostEffectiveDate, "yyyy-MM-dd"));
                        currDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(currDate, "yyyy-MM-dd"));
                    }
                    realMoveDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(realMoveDate, "yyyy-MM-dd"));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                // 当前日期在人员主任职实际生效日期之前 才允许确认调动
                if (!currDate.before(mainPostEffectiveDate)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该人员主任职已生效，无法确认调动。",
                            "ConfirmTraPlugin_9", "sihc-soecadm-formplugin"));
                    return;
                }
                // A transfer date on or after the effective date is refused, and the picker's
                // maximum is reset to the day before; e.g. effective 20 Mar with a chosen 20 Mar
                // gives an error and a maximum of 19 Mar.
                if (mainPostEffectiveDate != null && !realMoveDate.before(mainPostEffectiveDate)) {
                    DateEdit realMoveDateAp = (DateEdit) this.getControl("realmovedate");
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(mainPostEffectiveDate);
                    cal.add(Calendar.DATE, -1);
                    realMoveDateAp.setMaxDate(cal.getTime());
                    this.getView().showErrorNotification(ResManager.loadKDString("实际调动日期应早于任职实际生效日期。",
                            "ConfirmTraPlugin_5", "sihc-soecadm-formplugin"));
                    return;
                }
            }

            // 2.校验实际调动日期晚于最新全职免试试用期人员采集终止时间
            if (!verifyLatestFullTimeExemptCollFinishTime(appRemReg.getLong("appremper.id"), realMoveDate)) {
                return;
            }

            // Persists only after every check has passed, using the form values collected by
            // getPositionInfo; then marks the parent parameter "true" so the parent can tell that
            // a transfer was confirmed.
            appRemRegApplicationService.updateAppRemMobInfo(getPositionInfo(id));
            this.getView().getParentView().getFormShowParameter().setCustomParam("confirmtran", "true");
            this.getView().close();
        }
    }

    /**
     * 校验实际调动日期晚于该人员最新全职免试试用期人员采集终止时间
     *
     * @return true:校验通过
     */
    @ExcludeGeneratedReport
    boolean verifyLatestFullTimeExemptCollFinishTime(Long appRemPerId, Date realMoveDate) {
        boolean result = true;
        // Uses the same lookup as beforeBindData: all removal ids recorded for the person, then
        // the latest full-time exempt collection finish time among them.
        List<Long> appRemIdList = appRemRegQueryService.getAllRecPerRemId(appRemPerId);
        Date latestFinishDate = appRemCollApplicationService.latestFullTimeExemptCollFinishTime(appRemIdList);
        // With no finish time the check passes unchanged.
        if (null != latestFinishDate) {
            try {
                latestFinishDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(latestFinishDate, "yyyy-MM-dd"));
                realMoveDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(realMoveDate, "yyyy-MM-dd"));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            // The transfer date must be strictly after the finish date by calendar day; e.g.
            // finish 15 Mar and move 15 Mar fail, set the picker minimum to 16 Mar, and name 15
            // Mar in the message.
            if (!realMoveDate.after(latestFinishDate)) {
                DateEdit realMoveDateAp = (DateEdit) this.getControl("realmovedate");
                Calendar cal = Calendar.getInstance();
                cal.setTime(latestFinishDate);
                cal.add(Calendar.DATE, 1);
                realMoveDateAp.setMinDate(cal.getTime());
                result = false;
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("实际调动日期应晚于%s。",
                        "ConfirmTraPlugin_4", "sihc-soecadm-formplugin"), HRDateTimeUtils.format(latestFinishDate, "yyyy-MM-dd")));
            }
        }
        return result;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("pcompany".equals(name)) {
            // Tells the picker form to hide its structure-project option; the same parameter is
            // set for porg.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            // 管控范围
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            // Besides the management-range filter, company choices are limited to organizations
            // whose standard admin-org type id is one of the two listed values.
            QFilter adminOrgTypeQFilter = new QFilter("orgtype.adminorgtypestd.id", "in",
                    ImmutableList.of(1010L, 1020L));
            beforeF7SelectEvent.addCustomQFilter(adminOrgTypeQFilter);
        } else if ("porg".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            // 拟调任组织：
            // 1.管控范围
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            // 2.所选拟调任单位范围内
            DynamicObject pCompany = (DynamicObject) this.getModel().getValue("pcompany");
            // Without a company, only the management-range filter applies to the organization
            // picker.
            if (pCompany != null) {
                Long aCompanyId = pCompany.getLong("boid");
                // Fetches all sub-organizations of the selected company's boid and keeps
                // organizations whose company is among the returned orgId values; an empty result
                // adds no filter, leaving just the management range.
                List<Map<String, Object>> result = AuthorityExternalService.batchGetAllSubOrg(ImmutableList.of(aCompanyId));
                if (ObjectUtils.isNotEmpty(result)) {
                    List<Long> collect = result.stream().map(stringObjectMap -> (Long) stringObjectMap.get("orgId")).collect(Collectors.toList());
                    QFilter filter = new QFilter("company", "in", collect);
                    beforeF7SelectEvent.addCustomQFilter(filter);
                }
            }
        } else if ("pstposition".equals(name)) {
            // 拟调任岗位：选择拟调任组织中的标准岗位
            DynamicObject pOrg = (DynamicObject) this.getModel().getValue("porg");
            // Without an organization the picker gets no range filter, as on the sibling forms.
            if (pOrg != null) {
                // Limits choices to the standard positions that PersonDomainService returns for
                // the organization's boid, the same list getParamConfig uses.
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(pOrg.getLong("boid"));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("boid", "in", standardPositionIds));
            }
        } else if ("pposition".equals(name)) {
            // 拟调任职务：设置管控范围
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
        } else if ("pjob".equals(name)) {
            // The job picker's range is set entirely by AuthorityDomainService.
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("mjobgrade".equals(name)) {
            // 按连锁带出配置设置mjobgrade查询条件
            JobSelectDomainService.handleJobGradeF7SelectEvt(this.getView(), beforeF7SelectEvent);
        } else if ("mjoblevel".equals(name)) {
            // 按连锁带出配置设置mjoblevel查询条件
            JobSelectDomainService.handleJobLevelF7SelectEvt(this.getView(), beforeF7SelectEvent);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if ("pcompany".equals(name)) {
            // A present flag means the change came from this plugin, either a back-fill from porg
            // or a clear from pposition; the flag is consumed and dependent fields are kept.
            // Otherwise a user change clears the organization and both positions.
            String isWriteBack1 = this.getView().getPageCache().get(IS_WRITE_BACK_1);
            if (isWriteBack1 != null) {
                this.getView().getPageCache().remove(IS_WRITE_BACK_1);
                return;
            }
            this.getModel().setValue("porg", null);
            this.getModel().setValue("pposition", null);
            this.getModel().setValue("pstposition", null);
        } else if ("porg".equals(name)) {
            String isWriteBack2 = this.getView().getPageCache().get(IS_WRITE_BACK_2);
            // Without the flag the organization was picked by the user, so the positions are
            // cleared; with it the change came from pposition, whose value must survive, and the
            // flag is consumed.
            if (isWriteBack2 == null) {
                this.getModel().setValue("pposition", null);
                this.getModel().setValue("pstposition", null);
            } else {
                this.getView().getPageCache().remove(IS_WRITE_BACK_2);
            }
            DynamicObject pCompany = (DynamicObject) this.getModel().getValue("pcompany");
            // When the pattern is "1", or no company is chosen yet, the company follows the
            // organization's company. The flag is set first so the pcompany handler does not clear
            // the organization just picked. Trace: picking a position sets flag 2 and porg; porg
            // keeps the position; pcompany then sees flag 1 and returns.
            if ("1".equals(this.getModel().getValue("ppostpattern")) || (pCompany == null)) {
                DynamicObject pOrg = (DynamicObject) this.getModel().getValue("porg");
                if (pOrg != null) {
                    this.getView().getPageCache().put(IS_WRITE_BACK_1, "1");
                    this.getModel().setValue("pcompany", pOrg.getDynamicObject("company"));
                }
            }
        } else if ("ppostpattern".equals(name)) {
            // A pattern change clears every position, job, grade and level field, re-applies the
            // configured defaults when an organization is set, then recomputes the required flags
            // and the grade and level defaults.
            this.getModel().setValue("pstposition", null);
            this.getModel().setValue("pposition", null);
            this.getModel().setValue("pjob", null);
            this.getModel().setValue("mjobgrade", null);
            this.getModel().setValue("mjoblevel", null);
            if (ObjectUtils.isNotEmpty(this.getModel().getValue("porg"))) {
                getParamConfig(this.getModel().getDataEntity().getDynamicObject("porg"));
            }
            setFieldMustInput();
            setJobLevelAndGradeDefaultValue();

        } else if ("pposition".equals(name)) {
            // Set before porg is written so the porg handler keeps this position; a cleared
            // position also clears the organization and, through flag 1, the company without a
            // second cascade.
            this.getView().getPageCache().put(IS_WRITE_BACK_2, "1");
            DynamicObject pPosition = (DynamicObject) this.getModel().getValue("pposition");
            if (pPosition == null) {
                this.getModel().setValue("porg", null);
                this.getView().getPageCache().put(IS_WRITE_BACK_1, "1");
                this.getModel().setValue("pcompany", null);
            } else {
                // The organization follows the chosen position's adminorg, which in turn may
                // back-fill the company as traced in the porg branch.
                this.getModel().setValue("porg", pPosition.getDynamicObject("adminorg"));
                setJobLevelAndGradeDefaultValue();

            }
        } else if ("pstposition".equals(name)) {
            setJobLevelAndGradeDefaultValue();

        } else if ("pjob".equals(name)) {
            setJobLevelAndGradeDefaultValue();
        }
    }

    /**
     * 按任职方式从参数配置带出拟调任岗位或拟调任岗位序列，
     * 岗位参数生效且该岗位属于拟调任组织的标准岗位时，拟调任岗位=设置值
     */
    @ExcludeGeneratedReport
    private void getParamConfig(DynamicObject pOrg) {
        // Pattern "0" needs an organization, because the configured position must be one of its
        // standard positions; pattern "2" fills the job without any organization check.
        String pPostPattern = (String) this.getModel().getValue("ppostpattern");
        // 任职方式=岗位，任职信息：带出岗位（参数）
        if ("0".equals(pPostPattern)) {
            // 拟调任行政组织
            if (ObjectUtils.isEmpty(pOrg)) {
                return;
            }
            // The "movepost" parameter is applied only when its enable value is not "0" and its id
            // appears among the organization's standard position ids; otherwise pstposition is
            // left as it is.
            DynamicObject pstPosition = outParamConfigService.getConfigParamVal("movepost");
            // 岗位不为空,并且岗位参数生效
            if (ObjectUtils.isNotEmpty(pstPosition) && !"0".equals(pstPosition.getString("enable"))) {
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(pOrg.getLong("boid"));
                // 该岗位如果存在于拟调任组织中，则为其带值
                if (ObjectUtils.isNotEmpty(standardPositionIds) && standardPositionIds.contains(pstPosition.getLong("id"))) {
                    this.getModel().setValue("pstposition", pstPosition);
                }
            }
            // 任职方式=职务序列（岗位），任职信息：带出岗位序列
        } else if ("2".equals(pPostPattern)) {
            // The "moveposi" parameter fills pjob whenever its enable value is not "0".
            DynamicObject pJob = outParamConfigService.getConfigParamVal("moveposi");
            if (ObjectUtils.isNotEmpty(pJob) && !"0".equals(pJob.getString("enable"))) {
                this.getModel().setValue("pjob", pJob);
            }
        }
        // 其他任职方式，任职信息：不带出
    }

    /**
     * 按任职方式动态设置必录字段
     */
    private void setFieldMustInput() {
        // pposition is required only for pattern "1" and pjob only for pattern "2"; any other
        // value makes both optional.
        String pPostPattern = (String) this.getModel().getValue("ppostpattern");
        // 拟调任职务：任免方式=职务（岗位）
        BasedataEdit pPosition = (BasedataEdit) this.getControl("pposition");
        pPosition.setMustInput("1".equals(pPostPattern));
        // 拟调任岗位序列：任免方式=职务序列（岗位）
        BasedataEdit pJob = (BasedataEdit) this.getControl("pjob");
        pJob.setMustInput("2".equals(pPostPattern));
    }

    /**
     * Collects the proposed values as ids read through dotted paths; mcadrecategory is passed on
     * as entered, since this plugin never sets or clears it.
     */
    private PositionInfo getPositionInfo(Long appRemRegId) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        PositionInfo positionInfo = new PositionInfo();
        positionInfo.setAppRemRegId(appRemRegId);
        positionInfo.setCompany(dataEntity.getLong("pcompany.id"));
        positionInfo.setOrg(dataEntity.getLong("porg.id"));
        positionInfo.setPostPattern(dataEntity.getString("ppostpattern"));
        positionInfo.setJob(dataEntity.getLong("pjob.id"));
        positionInfo.setPosition(dataEntity.getLong("pposition.id"));
        positionInfo.setStPosition(dataEntity.getLong("pstposition.id"));
        positionInfo.setActTranDate(dataEntity.getDate("realmovedate"));
        positionInfo.setJobGrade(dataEntity.getLong("mjobgrade.id"));
        positionInfo.setJobLevel(dataEntity.getLong("mjoblevel.id"));
        positionInfo.setCadreCategory(dataEntity.getLong("mcadrecategory.id"));
        return positionInfo;
    }

    /**
     * 针对费用序列与岗位序列配置连锁带出的数据，处理默认值
     */
    private void setJobLevelAndGradeDefaultValue() {
        // The ranges come from JobSelectDomainService using the current view, the same source the
        // grade and level pickers use in beforeF7Select.
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(this.getView());
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(this.getView());
        // 职务类别可选范围只有一条值时直接带出，否则清空
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            this.getModel().setValue("mjobgrade", jobGradeF7Range.get(0));
        } else {
            this.getModel().setValue("mjobgrade", null);
        }
        // 职务级别可选范围只有一条值时直接带出，否则清空
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            this.getModel().setValue("mjoblevel", jobLevelF7Range.get(0));
        } else {
            this.getModel().setValue("mjoblevel", null);
        }
    }


}
