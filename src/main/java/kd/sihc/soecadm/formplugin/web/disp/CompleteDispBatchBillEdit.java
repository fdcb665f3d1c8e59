/*
 * Form plugin for a batch arrangement bill that fills two entries and keeps them in step. When new
 * data is created, it reads the bill id from the show parameter, copies the bill number and date,
 * builds the "dispbatchapprem" rows from the stored bill, and then sorts those rows into
 * appointment and removal groups to fill "dispatchsuspend" with the removal rows that should be
 * shown. The id lists behind that choice are kept in the page cache as comma-joined strings, and
 * editing an effective date in "dispbatchapprem" reads them back to add or drop rows. Edits in
 * "dispatchsuspend" cascade from company to department to position, using row-keyed cache flags so
 * a written-back value does not clear its own children, while F7 filters and duplicate checks
 * limit the choices. A successful "completedisp" hands the data and attachments to the parent
 * view.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.queryservice.AppremQureyService;
import kd.sihc.soecadm.business.queryservice.disp.DispBatchQueryService;
import kd.sihc.soecadm.business.queryservice.disp.WaitDispQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemAffairsConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 继任安排单
 */
public class CompleteDispBatchBillEdit extends HRDataBaseEdit implements BeforeF7SelectListener,TipsListener {

    /**
     * Cache key prefixes for the write-back flags. The real key is the prefix plus the
     * "dispatchsuspend" row index, so the prefix "isWriteBack1" with row 3 gives "isWriteBack13".
     * A flag that is present tells the company (1) or department (2) change handler that the
     * change was written back by code and that it must not clear dependent fields.
     */
    public static final String IS_WRITE_BACK_1 = "isWriteBack1";
    public static final String IS_WRITE_BACK_2 = "isWriteBack2";
    /**
     * Page cache keys for comma-joined id lists built in generateDispBatchSuspend. REMOVALIDS and
     * APPOINTIDS hold the "id" values of the filtered apprem objects, and these values are
     * compared with the "appremid" of "dispbatchapprem" rows. CURVALIDEACHIDS holds the person ids
     * that have both an appointment and a removal. SHOWSUSEACHIDS holds the ids whose removal rows
     * are shown in "dispatchsuspend".
     */
    public static final String REMOVALIDS = "removalIds";
    public static final String CURVALIDEACHIDS = "curValidEachIds";
    public static final String SHOWSUSEACHIDS = "showSusEachIds";
    public static final String APPOINTIDS = "appointIds";
    DispBatchQueryService dispBatchQueryService = ServiceFactory.getService(DispBatchQueryService.class);
    AppremQureyService appremQureyService = ServiceFactory.getService(AppremQureyService.class);
    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);

    private static final WaitDispQueryService waitDispQueryService = ServiceFactory.getService(WaitDispQueryService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit company = this.getView().getControl("suspendedcompany");
        company.addBeforeF7SelectListener(this);
        company.setF7BatchFill(false);

        BasedataEdit department = this.getView().getControl("suspendeddepartment");
        department.addBeforeF7SelectListener(this);
        department.setF7BatchFill(false);

        BasedataEdit stPosition = this.getView().getControl("suspendedstposition");
        stPosition.addBeforeF7SelectListener(this);
        stPosition.setF7BatchFill(false);

        BasedataEdit position = this.getView().getControl("suspendedposition");
        position.addBeforeF7SelectListener(this);
        position.setF7BatchFill(false);

        BasedataEdit job = this.getView().getControl("suspendedjob");
        job.addBeforeF7SelectListener(this);
        job.setF7BatchFill(false);

        BasedataEdit jobLevel = this.getView().getControl("joblevel");
        jobLevel.addBeforeF7SelectListener(this);
        jobLevel.setF7BatchFill(false);

        BasedataEdit jobGrade = this.getView().getControl("jobgrade");
        jobGrade.addBeforeF7SelectListener(this);
        jobGrade.setF7BatchFill(false);

        BasedataEdit cadrecategory = this.getView().getControl("cadrecategory");
        cadrecategory.addBeforeF7SelectListener(this);
        cadrecategory.setF7BatchFill(false);

        // Without these two registrations, beforeShowTips would not be called and the selection
        // check on "dispbatchapprem" would not run.
        AdvContainer advconAp = this.getView().getControl("advconap");
        advconAp.addTipsListener(this);

        Toolbar toolBar = (Toolbar) this.getView().getControl("advcontoolbarap");
        toolBar.addTipsListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject object) {
        super.afterCreateNewData(object);
        setBaseInfo(getId());
        generateDispBatchApprem(getId());
        generateDispBatchSuspend();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String name = args.getProperty().getName();
        // The current row of "dispbatchapprem" is read up front but is used only in the
        // effective-date branch below.
        int current = this.getModel().getEntryCurrentRowIndex("dispbatchapprem");

        // An effective date change can flip whether a removal should be shown. The four cached
        // lists are read back, split on commas and stripped of blank pieces, so an empty cached
        // string gives an empty set.
        if ("actuallyeffectdate".equals(name)) {
            DynamicObjectCollection dispBatchApprem = getModel().getEntryEntity("dispbatchapprem");
            String curValidEachIds = this.getView().getPageCache().get(CURVALIDEACHIDS);
            Set<String> curValid = Arrays.stream(curValidEachIds.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            String removalIds = this.getView().getPageCache().get(REMOVALIDS);
            Set<String> removalId = Arrays.stream(removalIds.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            String appointIds = this.getView().getPageCache().get(APPOINTIDS);
            Set<String> appointId = Arrays.stream(appointIds.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            String showSusEachIds = this.getView().getPageCache().get(SHOWSUSEACHIDS);
            Set<String> showSusEachId = Arrays.stream(showSusEachIds.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());

            // Maps a person id to an inner map from "appremid" to "0" (removal set) or "1"
            // (appointment set). Rows in neither set add no entry. The inner map object is reused:
            // a person seen for the first time gets whatever map appointAndRemovalGroup holds at
            // that moment, which starts as the map created on the next line.
            Map<String, Map<String, String>> appointAndRemoval = Maps.newHashMapWithExpectedSize(16);
            Map<String, String> appointAndRemovalGroup = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject dynamicObject : dispBatchApprem) {
                if (curValid.contains(dynamicObject.getString("appremper.id"))) {
                    if (appointAndRemoval.get(dynamicObject.getString("appremper.id")) != null) {
                        appointAndRemovalGroup = appointAndRemoval.get(dynamicObject.getString("appremper.id"));
                    }
                    if (removalId.contains(dynamicObject.getString("appremid"))) {
                        appointAndRemovalGroup.put(dynamicObject.getString("appremid"),"0");
                    } else if (appointId.contains(dynamicObject.getString("appremid"))){
                        appointAndRemovalGroup.put(dynamicObject.getString("appremid"),"1");
                    }
                    appointAndRemoval.put(dynamicObject.getString("appremper.id"), appointAndRemovalGroup);
                }
            }
            // Only persons recorded in curValid, meaning those with both an appointment and a
            // removal, are recomputed. If the edited row carries no tag, it belongs to neither
            // group and nothing changes.
            if (curValid.contains(dispBatchApprem.get(current).getString("appremper.id"))){
                String type = appointAndRemoval.get(dispBatchApprem.get(current).getString("appremper.id")).get(dispBatchApprem.get(current).getString("appremid"));
                if (type == null) {
                    return;
                }
                Date alDate = new Date();
                String wait = "";
                boolean flag = false;
                // Looks for the counterpart row: same person, a different "waitdisp", and tagged
                // in the map. If several rows match, the last one wins, and its date and
                // "appremid" are kept.
                for (DynamicObject disp : dispBatchApprem) {
                    if (disp.getString("appremper.id").equals(dispBatchApprem.get(current).getString("appremper.id"))
                    && !disp.getString("waitdisp").equals(dispBatchApprem.get(current).getString("waitdisp"))
                    && appointAndRemoval.get(disp.getString("appremper.id")).get(disp.getString("appremid")) != null){
                        flag = true;
                        alDate = disp.getDate("actuallyeffectdate");
                        wait = disp.getString("appremid");
                    }
                }
                if (!flag) {
                    return;
                }
                Date date = dispBatchApprem.get(current).getDate("actuallyeffectdate");

                // When the edited row is a removal ("0"), it is shown when the counterpart
                // appointment date is later than the removal date. For example, appointment on day
                // 12 and removal on day 10 gives compareDate(12, 10), which is true, so the
                // removal is added. When the edited row is an appointment, the same test is run
                // the other way and decides whether the counterpart removal `wait` is shown.
                if (HRStringUtils.equals(type,"0")) {
                    if (compareDate(alDate,date)) {
                        showSusEachId.add(dispBatchApprem.get(current).getString("appremid"));
                    } else {
                        showSusEachId.remove(dispBatchApprem.get(current).getString("appremid"));
                    }
                } else {
                    if (compareDate(date,alDate)) {
                        showSusEachId.add(wait);
                    } else {
                        showSusEachId.remove(wait);
                    }
                }
                // Rebuilds the "dispatchsuspend" rows from the updated set. setDispBatchSuspend
                // may prune this set and also rewrites the SHOWSUSEACHIDS cache entry.
                setDispBatchSuspend(showSusEachId);
            }

        }

        // The rest of the method handles edits in "dispatchsuspend". It runs for every property
        // change, including the date branch above, and stops when the entry is empty or has no
        // current row.
        DynamicObjectCollection aEntryEntity = getModel().getEntryEntity("dispatchsuspend");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dispatchsuspend");
        if (aEntryEntity.isEmpty() || currentRowIndex < 0) {
            return;
        }

        // Loads the registration record named by the row's "appremregsuid". When none is found,
        // the method returns, so none of the cascades below run for that row.
        long appRemRegId = aEntryEntity.get(currentRowIndex).getLong("appremregsuid");
        AppRemRegQueryService service = ServiceFactory.getService(AppRemRegQueryService.class);
        DynamicObject appRemRegInfo = service.getAppRemRegInfo(appRemRegId);
        if (appRemRegInfo == null) {
            return;
        }
        DynamicObjectCollection iEntryEntity = appRemRegInfo.getDynamicObjectCollection("ientryentity");

        // 单据体单元格值改变联动事件
        if ("suspendedcompany".equals(name)) {
            // A flag for this row means the company was written back from the department handler.
            // The flag is consumed and the department and positions are kept. Without a flag, this
            // was a user change, so the department, position and standard position are cleared
            // because they may no longer belong to the new company.
            String isWriteBack1 = this.getView().getPageCache().get(IS_WRITE_BACK_1 + currentRowIndex);
            if (isWriteBack1 != null) {
                this.getView().getPageCache().remove(IS_WRITE_BACK_1 + currentRowIndex);
            } else {
                this.getModel().setValue("suspendeddepartment", null, currentRowIndex);
                this.getModel().setValue("suspendedposition", null, currentRowIndex);
                this.getModel().setValue("suspendedstposition", null, currentRowIndex);
            }

        } else if ("suspendeddepartment".equals(name)) {
            // The mirror case for the department. If no flag is set, the department was changed by
            // the user and both positions are cleared. If a flag is set, it came from the position
            // handler and is consumed.
            String isWriteBack2 = this.getView().getPageCache().get(IS_WRITE_BACK_2 + currentRowIndex);
            if (isWriteBack2 == null) {
                this.getModel().setValue("suspendedposition", null, currentRowIndex);
                this.getModel().setValue("suspendedstposition", null, currentRowIndex);
            } else {
                this.getView().getPageCache().remove(IS_WRITE_BACK_2 + currentRowIndex);
            }
            DynamicObject aCompany = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendedcompany");
            DynamicObject aOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendeddepartment");

            // 执行岗位模式，下拉框值改变，反写执行单位F7字段
            if ("1".equals(aEntryEntity.get(currentRowIndex).getString("postpattern"))
                    || aCompany == null) {
                // The flag is set before setValue so the company handler, fired by the write-back,
                // keeps the department that was just chosen. It is removed afterwards because no
                // handler consumes it when the company value does not change.
                if (aOrg != null) {
                    this.getView().getPageCache().put(IS_WRITE_BACK_1 + currentRowIndex, "1");
                    this.getModel().setValue("suspendedcompany", aOrg.getDynamicObject("company"), currentRowIndex);
                    this.getView().getPageCache().remove(IS_WRITE_BACK_1 + currentRowIndex);
                }
            }

            // May put a configured default standard position or job into the row, depending on its
            // "postpattern".
            getParamConfig(currentRowIndex);

        } else if ("postpattern".equals(name)) {
            // Changing "postpattern" makes the previous position, standard position and job
            // choices invalid, so all three are cleared before getParamConfig fills any configured
            // default.
            this.getModel().setValue("suspendedposition", null, currentRowIndex);
            this.getModel().setValue("suspendedstposition", null, currentRowIndex);
            this.getModel().setValue("suspendedjob", null, currentRowIndex);

            boolean stPositionFlag = false;

            for (DynamicObject dynamicObject : aEntryEntity) {
                if (dynamicObject.getString("postpattern")==null || !dynamicObject.getString("postpattern").equals("0")) {
                    continue;
                }
                stPositionFlag = true;
            }

            getParamConfig(currentRowIndex);

        } else if ("suspendedposition".equals(name)) {
            DynamicObject aPosition = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendedposition");

            // The flag must be in the cache before setValue. The department change it raises would
            // otherwise clear the position just picked. When the department does not change, no
            // change consumes the flag, so it is removed after.
            this.getView().getPageCache().put(IS_WRITE_BACK_2 + currentRowIndex, "1");
            this.getModel().setValue("suspendeddepartment",
                    Objects.isNull(aPosition) ? null : aPosition.getDynamicObject("adminorg"), currentRowIndex);
            this.getView().getPageCache().remove(IS_WRITE_BACK_2 + currentRowIndex);

            // When the position is cleared, the company is cleared too. The flag is set first so
            // that the company handler keeps the department. Unlike the department write-back
            // above, the flag is not removed here; the company handler removes it when it runs.
            if (Objects.isNull(aPosition)) {
                this.getView().getPageCache().put(IS_WRITE_BACK_1 + currentRowIndex, "1");
                this.getModel().setValue("suspendedcompany", null, currentRowIndex);
            }

            // A new position can narrow the job level and grade candidates, so the defaults are
            // recomputed.
            setJobLevelAndGradeDefaultValue(currentRowIndex);

        } else if ("suspendedstposition".equals(name)) {
            // May reset the standard position to null before the job level and grade defaults are
            // recomputed from the row.
            isStdPositionRepeat(aEntryEntity, iEntryEntity, currentRowIndex);

            DynamicObject aStdPosition = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendedstposition");
            setJobLevelAndGradeDefaultValue(currentRowIndex);

        } else if ("suspendedjob".equals(name)) {
            // May reset the job to null when the same person already has that job under that
            // department, and then recomputes the job level and grade defaults.
            isJobRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("dispatchsuspend");
        // The "dispatchsuspend" current row gives the company and department used to narrow the
        // department and standard position lookups.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dispatchsuspend");
        // 设置F7开启行政组织
        if ("suspendedcompany".equals(name)) {
            // Company and department lookups get the custom parameter "struct_project_visible" set
            // to "false" and the filter returned by AuthorityDomainService.getAdminOrgFilter on
            // "id".
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
        } else if ("suspendeddepartment".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            // When the row already has a company, the department list is further limited to
            // records whose "company" equals that company's id.
            DynamicObject aCompany = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendedcompany");
            if (aCompany != null) {
                QFilter filter = new QFilter("company", "=", aCompany.getLong("id"));
                beforeF7SelectEvent.addCustomQFilter(filter);
            }
        } else if ("suspendedstposition".equals(name)) {
            DynamicObject aOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendeddepartment");
            // Standard positions are limited to those belonging to the row's department. With no
            // department chosen, no filter is added.
            if (aOrg != null) {
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(aOrg.getLong("boid"));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("boid", "in", standardPositionIds));
            }
        } else if ("suspendedposition".equals(name)) {
            // Positions are filtered on their "adminorg" field with the same admin-org filter used
            // for company and department.
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
        } else if ("suspendedjob".equals(name)) {
            // Job, job level and job grade lookups are handed to the domain services. The level
            // and grade handlers receive the view and the row index so they can read the row.
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("joblevel".equals(name)) {
            JobSelectDomainService.handleJobLevelF7SelectEvt(getView(), currentRowIndex, beforeF7SelectEvent);
        } else if ("jobgrade".equals(name)) {
            JobSelectDomainService.handleJobGradeF7SelectEvt(getView(), currentRowIndex, beforeF7SelectEvent);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        // With no operation result, there is nothing to forward.
        if (Objects.isNull(afterDoOperationEventArgs.getOperationResult())) {
            return;
        }
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // After a successful "completedisp", the whole data entity (Base64-serialized) and the
        // attachment panel data (as JSON) are passed to the parent view's "completedisp"
        // operation, with "op_is_pop" set to "1". The parent view must offer an operation with
        // that key.
        if ("completedisp".equals(operateKey) && operationResult.isSuccess()) {
            AttachmentPanel panel = (AttachmentPanel) getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = panel.getAttachmentData();

            DynamicObject dataEntity = this.getModel().getDataEntity();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("pop_data_entity", SerializationUtils.serializeToBase64(dataEntity));
            operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(attachmentData));
            operateOption.setVariableValue("op_is_pop", "1");
            this.getView().getParentView().invokeOperation("completedisp", operateOption);
        }
    }

    /**
     * 设置页面基本信息
     */
    private void setBaseInfo(Long dispatchId) {
        DynamicObject baseInfo = dispBatchQueryService.queryDispBaseInfoBatchById(dispatchId);
        if (!Objects.isNull(baseInfo)) {
            setValue(baseInfo, "dispbatchnumber");
            setValue(baseInfo, "dispdate");
        }
    }

    /**
     * Skips properties that the queried object lacks or holds as null, so a missing value never
     * overwrites what the model already has.
     */
    private void setValue(DynamicObject obj, String prop) {
        if (!obj.containsProperty(prop) || Objects.isNull(obj.get(prop))) {
            return;
        }
        this.setModelVal(prop, obj.get(prop));
    }

    /**
     * 日期比较: d2不为空，且d1为空或晚于d2时，true
     */
    private boolean compareDate(Date d1, Date d2) {
        return d2 != null && (d1 == null || d1.after(d2));
    }

    /**
     * 继任安排单-生成调出和声明
     */
    private void generateDispBatchSuspend() {
        // 获取安排单据条目数据
        DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("dispbatchapprem");
        // The map is keyed by "appremid" so the date of each appointment or removal can later be
        // looked up by the apprem object's "id". When two rows share an "appremid", the first row
        // is kept.
        List<Long> waitDispatchIds = entries.stream().map(entry -> entry.getLong("waitdisp")).collect(Collectors.toList());
        Map<Long, DynamicObject> waitDispatchMap = entries.stream().collect(
                Collectors.toMap(entry -> entry.getLong("appremid"), Function.identity(), (k1, k2) -> k1));

        // 获取待安排单据条目数据
        DynamicObject[] allWaitDispatchObjs = waitDispQueryService.queryByIds(waitDispatchIds);
        // When no waiting records are found, the method returns without touching "dispatchsuspend"
        // or the cache.
        if (allWaitDispatchObjs == null || allWaitDispatchObjs.length == 0) {
            return;
        }
        // 获取所有预公示任职信息的待安排单且人员类型为公职人员的数据
        List<Long> collect = Arrays.stream(allWaitDispatchObjs).map(dispatchObj ->
                dispatchObj.getLong("appremid")).collect(Collectors.toList());
        // Only records that meet all three tests take part in the appointment and removal pairing
        // below.
        DynamicObject[] appremInfo4Disp = appremQureyService.getAppremInfo4Disp(collect);
        List<DynamicObject> allVerifyWaitDispatchObjs = Arrays.stream(appremInfo4Disp).filter(
                obj -> {
                    boolean conditionOne = obj.getLong("postype_id") == AppRemAffairsConstants.POSTYPE_FULLTIME_ID;
                    boolean conditionTwo = "0".equals(obj.getString("appremper.type"));
                    boolean conditionThree = "1".equals(obj.getString("ismainpost"));
                    return conditionOne && conditionTwo && conditionThree;
                }).collect(Collectors.toList());

        // 根据任免关系来源待安排单的任免类型进行分类
        Map<Long, List<DynamicObject>> allAppointAndRemovalMap = allVerifyWaitDispatchObjs.stream()
                .collect(Collectors.groupingBy(obj -> {
                    DynamicObject type = obj.getDynamicObject("appointtype");
                    if (type != null) {
                        return type.getLong("group.id");
                    }
                    return 0L;
                }));
        //存储本次安排人员对应的待安排ID且类型为任命
        List<DynamicObject> appointObjs = allAppointAndRemovalMap.get(ActivityBillCommConstants.TYPE_ID_APPOINT);
        Set<String> appointIds = new LinkedHashSet<>();
        if (CollectionUtils.isNotEmpty(appointObjs)) {
            appointIds = appointObjs.stream().map(entry -> entry.getString("id")).collect(Collectors.toSet());
        }
        // An empty set is stored as an empty string, which readers split back into an empty set.
        this.getView().getPageCache().put(APPOINTIDS, String.join(",", appointIds));
        //存储本次安排人员对应的待安排ID且类型为免职
        List<DynamicObject> removalObjs = allAppointAndRemovalMap.get(ActivityBillCommConstants.TYPE_ID_REMOVE);
        Set<String> removalIds = new LinkedHashSet<>();
        if (CollectionUtils.isNotEmpty(removalObjs)) {
            removalIds = removalObjs.stream().map(entry -> entry.getString("id")).collect(Collectors.toSet());
        }
        this.getView().getPageCache().put(REMOVALIDS, String.join(",", removalIds));

        // 存储同一个公职人员有当前被免职的任命单ID
        Set<String> curValidEachIds = new LinkedHashSet<>();
        // Written empty first so the key exists even when no person has both an appointment and a
        // removal.
        this.getView().getPageCache().put(CURVALIDEACHIDS, String.join(",", curValidEachIds));
        // 存储被当前任命顶替掉的免职ID
        Set<String> showSusEachIds = new LinkedHashSet<>();
        if (CollectionUtils.isNotEmpty(removalObjs)) {
            // Person id to that person's removal. When a person has several removals, only the
            // first one is paired.
            Map<Long, DynamicObject> removalObjMap = removalObjs.stream().collect(
                    Collectors.toMap(removalObj -> removalObj.getLong("appremper.id"),
                            Function.identity(), (v1, v2) -> v1));
            if (CollectionUtils.isNotEmpty(appointObjs)) {
                // For each appointment whose person also has a removal, the removal is shown only
                // when the appointment takes effect later. In every such case the person is
                // recorded as paired, and the cache is rewritten each time.
                for (DynamicObject appoint : appointObjs) {
                    Long appointAppRemPer = appoint.getLong("appremper.id");
                    DynamicObject removalObj = removalObjMap.get(appointAppRemPer);
                    if (removalObj != null) {
                        Date appointDate = waitDispatchMap.get(appoint.getLong("id")).getDate("actuallyeffectdate");
                        Date removalDate = waitDispatchMap.get(removalObj.getLong("id")).getDate("actuallyeffectdate");

                        // 任命生效时间晚于免职生效时间，则显示该免职
                        if (compareDate(appointDate, removalDate)) {
                            showSusEachIds.add(removalObj.getString("id"));
                        }
                        curValidEachIds.add(appointAppRemPer.toString());
                        this.getView().getPageCache().put(CURVALIDEACHIDS, String.join(",", curValidEachIds));
                    }
                }
            }

            // 删除存在同一公职人员当前被顶替掉的免职
            removalObjs.removeIf(obj -> curValidEachIds.contains(obj.getString("appremper.id")));
        }
        // 加上没有被顶替的免职ID
        if (CollectionUtils.isNotEmpty(removalObjs)) {
            // Example: person P has an appointment on day 12 and a removal R on day 10, and person
            // Q has only a removal S. R is shown by the date rule, P is recorded as paired, R
            // leaves removalObjs, and S is added here, giving {R, S}.
            showSusEachIds.addAll(removalObjs.stream().map(obj -> obj.getString("id")).collect(Collectors.toList()));
        }
        setDispBatchSuspend(showSusEachIds);
        // setDispBatchSuspend may have removed ids from showSusEachIds, and this write replaces
        // the value it stored.
        this.getView().getPageCache().put(SHOWSUSEACHIDS, String.join(",", showSusEachIds));
    }

    private Object getValue(DynamicObject dy, String field) {
        // "isremjob" is derived rather than read: "0" when "apositionname" is non-empty, otherwise
        // "1".
        if ("isremjob".equals(field)) {
            return StringUtils.isNotEmpty(dy.getString("apositionname")) ? "0" : "1";
        }
        Object v = dy.get(field);
        // Basedata fields are passed as their id through the "field.id" path, while plain values
        // are passed as they are.
        if (v instanceof DynamicObject) {
            return dy.get(field + ".id");
        }
        return dy.get(field);
    }

    /**
     * 获取继任安排单ID
     */
    private long getId() {
        // Returns 0 when "paramDispBatchId" is absent. Otherwise the parameter's string form is
        // parsed, so a non-numeric value throws NumberFormatException.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object customParam = showParameter.getCustomParam("paramDispBatchId");
        if (customParam == null) {
            return 0;
        }
        return Long.parseLong(String.valueOf(customParam));
    }

    /**
     * 获取预公示任职信息
     */
    private void generateDispBatchApprem(Long dispBatchId) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // addRow takes values by position, so each row is built by mapping over getFields(). This
        // keeps the values in the same order as the fields added below.
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("appremper");
        tableValueSetter.addField("apositionname");
        tableValueSetter.addField("rpositionname");
        tableValueSetter.addField("postype");
        tableValueSetter.addField("ismainpost");
        tableValueSetter.addField("isacrpersonnel");
        tableValueSetter.addField("actuallyeffectdate");
        tableValueSetter.addField("appremid");
        tableValueSetter.addField("appremregid");
        tableValueSetter.addField("waitdisp");
        tableValueSetter.addField("isremjob");
        tableValueSetter.addField("isaddrecord");
        DynamicObject dispBatchIdResult = dispBatchQueryService.queryDispBatchById(dispBatchId);
        for (DynamicObject dy : dispBatchIdResult.getDynamicObjectCollection("dispbatchapprem")) {
            List<String> fields = tableValueSetter.getFields();
            tableValueSetter.addRow(fields.stream().map(field -> {
                // The editable effective date starts out as the stored planned effective date.
                if ("actuallyeffectdate".equals(field)) {
                    return dy.get("planeffectdate");
                } else {
                    return getValue(dy, field);
                }
            }).toArray());
        }
        // The rows are created in one batch between beginInit and endInit, and then the grid is
        // refreshed.
        model.batchCreateNewEntryRow("dispbatchapprem", tableValueSetter);
        model.endInit();
        this.getView().updateView("dispbatchapprem");
    }

    private void setDispBatchSuspend(Set<String> showSusEachIds) {
        // With nothing to show, the entry is cleared, its panel is hidden and the cached list is
        // emptied.
        if (showSusEachIds.isEmpty()) {
            this.getModel().deleteEntryData("dispatchsuspend");
            this.getView().setVisible(Boolean.FALSE, "dispatchsuspendflex");
            this.getView().getPageCache().put(SHOWSUSEACHIDS, String.join(",", new LinkedHashSet<>()));
            return;
        }

        // Ids must be numeric strings. Ids that getAffairstypeByAppremIds does not return are then
        // removed from the caller's set itself, so the caller sees the pruned set.
        List<Long> appremIds = showSusEachIds.stream().map(Long::valueOf).collect(Collectors.toList());
        AppRemRegQueryService service = ServiceFactory.getService(AppRemRegQueryService.class);
        List<Long> affairstypeByAppremIds = service.getAffairstypeByAppremIds(appremIds);
        showSusEachIds.removeIf(showSusEachId -> !affairstypeByAppremIds.contains(Long.valueOf(showSusEachId)));

        DynamicObjectCollection existEntryData = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("dispatchsuspend");
        // Ids already present in the entry, taken from each row's "appremsuid". They are compared
        // with the wanted ids to decide which rows to keep, delete or add.
        Set<String> collect = existEntryData.stream().map(entryData -> String.valueOf(
                entryData.getLong("appremsuid"))).collect(Collectors.toSet());
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).
                getDynamicObjectCollection("dispbatchapprem");

        if (!showSusEachIds.isEmpty()) {
            // New rows are written at index step, which starts at the existing row count and grows
            // by one for each row added.
            int step = existEntryData.size();
            // 显示被免职的卡片面板
            this.getView().setVisible(Boolean.TRUE, "dispatchsuspendflex");

            Set<String> unionSet = new HashSet<>(showSusEachIds);
            if (!collect.isEmpty()) {
                unionSet.addAll(collect);
            }
            // Walking the union covers all three cases: rows that exist and are still wanted stay,
            // rows that exist but are no longer wanted are deleted, and wanted ids without a row
            // get a new row.
            for (String showId : unionSet) {
                // 已存在且需要显示的，跳过
                if (collect.contains(showId) && showSusEachIds.contains(showId)) {
                    continue;
                }
                // 不需要存在的，找到分录并且删除
                if (collect.contains(showId) && !showSusEachIds.contains(showId)) {
                    Optional<DynamicObject> first = existEntryData.stream().filter(entryData -> String.valueOf(
                            entryData.getLong("appremsuid")).equals(showId)).findFirst();
                    if (first.isPresent()) {
                        // "seq" is 1-based, so the row index passed to deleteEntryRow is seq - 1.
                        int seq = first.get().getInt("seq");
                        this.getModel().deleteEntryRow("dispatchsuspend", seq - 1);
                    }
                }
                // 要存在的，不存在已有的
                // 用待分配的ID，关联查到继任安排单的免职数据，赋值给调出和声明
                if (!collect.contains(showId) && showSusEachIds.contains(showId)) {
                    // 找到待安排对应的预公示任职信息的entry，创建一条调出和声明分录并填值。
                    Optional<DynamicObject> entryObj = entries.stream().filter(
                            entry -> entry.getString("appremid").equals(showId)).findFirst();
                    if (entryObj.isPresent()) {
                        DynamicObject entry = entryObj.get();
                        this.getModel().createNewEntryRow("dispatchsuspend");
                        this.getModel().setValue("apprempersu", entry.get("appremper"), step);
                        this.getModel().setValue("appremtype", entry.get("ismainpost"), step);
                        this.getModel().setValue("dispbatchsuid", getId(), step);

                        this.getModel().setValue("appremsuid", entry.get("appremid"), step);
                        this.getModel().setValue("appremregsuid", entry.get("appremregid"), step);
                        this.getModel().setValue("waitdispsu", entry.get("waitdisp"), step);
                        step++;
                    }
                }
            }

            // 设置已存在的免职单
            Set<String> collect2 = existEntryData.stream().map(entryData -> String.valueOf(
                    entryData.getLong("appremsuid"))).collect(Collectors.toSet());
            this.getView().getPageCache().put(SHOWSUSEACHIDS, String.join(",", collect2));
        } else {
            this.getModel().deleteEntryData("dispatchsuspend");
            this.getView().setVisible(Boolean.FALSE, "dispatchsuspendflex");
            this.getView().getPageCache().put(SHOWSUSEACHIDS, String.join(",", new LinkedHashSet<>()));
        }
    }

    /**
     * 获取参数配置页的免职岗位
     */
    @ExcludeGeneratedReport
    private void getParamConfig(int currentRowIndex) {
        // Only "postpattern" values "0" and "2" get a default. Any other value leaves the row
        // unchanged.
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("dispatchsuspend");
        String postPattern = aEntryEntity.get(currentRowIndex).getString("postpattern");
        if ("0".equals(postPattern)) {
            DynamicObject org = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendeddepartment");
            if (ObjectUtils.isEmpty(org)) {
                return;
            }
            // The configured "dismisspost" is skipped when it is missing, has "enable" set to "0",
            // or is not among the department's standard positions, so the default never falls
            // outside the department.
            DynamicObject pstPosition = (DynamicObject) outParamConfigService.getConfigParamVal("dismisspost");
            if (ObjectUtils.isEmpty(pstPosition) || "0".equals(pstPosition.getString("enable"))) {
                return;
            }
            List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(org.getLong("boid"));
            if (ObjectUtils.isEmpty(standardPositionIds) || !standardPositionIds.contains(pstPosition.getLong("id"))) {
                return;
            }
            this.getModel().setValue("suspendedstposition", pstPosition, currentRowIndex);
            return;
        } else if ("2".equals(postPattern)) {
            // For pattern "2", the configured "dismissposi" job is used unless it is missing or
            // disabled. Unlike the standard position, it is not checked against the department.
            DynamicObject pJob = (DynamicObject) outParamConfigService.getConfigParamVal("dismissposi");
            if (ObjectUtils.isEmpty(pJob)) {
                return;
            }
            if ("0".equals(pJob.getString("enable"))) {
                return;
            }
            this.getModel().setValue("suspendedjob", pJob, currentRowIndex);
        }
    }

    /**
     * 获取历史型基础资料boId
     */
    @ExcludeGeneratedReport
    private long getHisDyBoId(DynamicObject dynamicObject) {
        // For example, a record whose type has "boid" returns that value, while a type without
        // "boid" falls back to "id". Comparing boids lets two records that share a "boid" count as
        // the same one.
        DynamicProperty boIdProperty = dynamicObject.getDynamicObjectType().getProperty("boid");
        if(boIdProperty == null) {
            return dynamicObject.getLong("id");
        }
        return (Long)boIdProperty.getValue(dynamicObject);
    }

    @ExcludeGeneratedReport
    private void setJobLevelAndGradeDefaultValue(int currentRowIndex) {
        // A field is filled only when its candidate list has exactly one entry. For example, the
        // range [7] sets 7, while [7, 8] or an empty list sets null.
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(getView(), currentRowIndex);
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(getView(), currentRowIndex);
        if(ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            this.getModel().setValue("jobgrade", jobGradeF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("jobgrade", null, currentRowIndex);
        }
        if(ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            this.getModel().setValue("joblevel", jobLevelF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("joblevel", null, currentRowIndex);
        }
    }

    @ExcludeGeneratedReport
    private void isJobRepeat(DynamicObjectCollection aEntryEntity, DynamicObjectCollection iEntryEntity, int currentRowIndex) {
        DynamicObject entity = aEntryEntity.get(currentRowIndex);
        String aPostPattern = entity.getString("postpattern");

        // Only rows with "postpattern" "2" are checked, and both the job and the department must
        // be set.
        if (!"2".equals(aPostPattern)) {
            return;
        }
        DynamicObject aJob = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendedjob");
        DynamicObject aOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendeddepartment");

        if (aJob == null || aOrg == null) {
            return;
        }
        // The current row matches itself, so a count above 1 means another row for the same person
        // already has the same department and job, compared by boid. That duplicate is rejected by
        // clearing the current row's job and showing an error.
        int count = 0;
        DynamicObject currentPerson = entity.getDynamicObject("apprempersu");
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject appremPerson = entry.getDynamicObject("apprempersu");
            DynamicObject aOrgEx = entry.getDynamicObject("suspendeddepartment");
            DynamicObject aJobEx = entry.getDynamicObject("suspendedjob");
            if (aJobEx == null || aOrgEx == null) {
                continue;
            }
            if (getHisDyBoId(aOrg) == getHisDyBoId(aOrgEx) && getHisDyBoId(aJob) == getHisDyBoId(aJobEx)
                    && appremPerson.getLong("id") == currentPerson.getLong("id")) {
                ++count;
                if (count > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的职位，请重新选择。", "AppointEntryPlugin_5", "sihc-soecadm-formplugin", new Object[0]));
                    this.getModel().setValue("suspendedjob", (Object)null, currentRowIndex);
                }
            }
        }

    }

    @ExcludeGeneratedReport
    private void isStdPositionRepeat(DynamicObjectCollection aEntryEntity, DynamicObjectCollection iEntryEntity, int currentRowIndex) {
        DynamicObject aStdPosition = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendedstposition");
        DynamicObject aOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("suspendeddepartment");
        // The same check as isJobRepeat, for standard positions, but applied whatever the row's
        // "postpattern".
        if (aStdPosition == null || aOrg == null) {
            return;
        }
        int count = 0;
        DynamicObject currentPerson = aEntryEntity.get(currentRowIndex).getDynamicObject("apprempersu");
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject appremPerson = entry.getDynamicObject("apprempersu");
            DynamicObject aOrgEx = entry.getDynamicObject("suspendeddepartment");
            DynamicObject aStdPositionEx = entry.getDynamicObject("suspendedstposition");
            if (aStdPositionEx == null || aOrgEx == null) {
                continue;
            }
            if (getHisDyBoId(aOrg) == getHisDyBoId(aOrgEx) && getHisDyBoId(aStdPosition) == getHisDyBoId(aStdPositionEx)
                    && appremPerson.getLong("id") == currentPerson.getLong("id")) {
                ++count;
                if (count > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的标准岗位，请重新选择。", "AppointEntryPlugin_7", "sihc-soecadm-formplugin", new Object[0]));
                    this.getModel().setValue("suspendedstposition", (Object) null, currentRowIndex);
                }
            }
        }


    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        // Showing tips requires at least one selected row in "dispbatchapprem". With none, a
        // notice is shown and the event is cancelled. The params map with "op_key"
        // "disp_batchinput" is set in both cases.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("dispbatchapprem");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CommonMsg_0",
                    "sihc-soecadm-formplugin", new Object[0]));
            beforeShowTipsEvent.setCancel(true);
        }
        Map<String, Object> custom = new HashMap<>(16);
        custom.put("op_key", "disp_batchinput");
        beforeShowTipsEvent.setParamsMap(custom);
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }
}
