/*
 * Edits a registration bill for one employee by filling three entry grids from that employee's
 * position relations: "rentryentity" from expired relations, "aentryentity" from valid relations
 * of the chosen "apostpattern", and "ientryentity" from the remaining business-status relations,
 * each ordered by empSorted. propertyChanged rebuilds these grids when "appremtype", "employee",
 * "apostpattern" or a row's "isappjob" changes, and beforeF7Select narrows both person pickers by
 * cadre list and labour-relation status. On "presubmit" the required-field checks run before a
 * "save" is invoked. On "submit", rows whose "isappjob" is "0" are dropped and "centryentity" is
 * rebuilt from the appointed rows plus the current rows that are neither removed nor appointed.
 * After a successful submit the same bill is reopened in view status inside the current form.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sdk.sihc.soecadm.enums.PostPatterEnum;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.application.external.PersonExternalService;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

/**
 * Implements AppRemRegConstants so the constants INT_ONETHOONE and INT_ONETHOTWE can be compared
 * against "postype.id" without qualification; the two listener interfaces route person-picker
 * openings and the "inewentry" click back into this plugin.
 */
public class AppRemRegSupEditPlugin extends HRCoreBaseBillEdit implements AppRemRegConstants, BeforeF7SelectListener, ClickListener {
    /**
     * Shared form service used both for the certificate check when an employee is picked and for
     * column visibility of "rentryentity".
     */
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);

    /**
     * Passed to getStatusIds as the "labrelstatusprd" value for the picker used when the bill is
     * not a leave add-record.
     */
    private static final Long LABRELSTATUSPRD_ING = 1010L;

    /**
     * Passed to getStatusIds as the "labrelstatusprd" value for the picker used when
     * "isleaveaddrecord" is set.
     */
    private static final Long LABRELSTATUSPRD_END = 1020L;

    /**
     * Action id given to the relation list opened by "inewentry"; closedCallBack compares against
     * it so other callbacks on this form are ignored.
     */
    private static final String CLOSE_BACK_ID = "AppRemRegSupCallBack_id";

    /**
     * Column order of "centryentity"; every vs.addRow in setCEntryEntity must supply its values in
     * exactly this order: company, org, pattern, position, standard position, job, post type,
     * main-post flag.
     */
    private static final String[] CENTRY_FIELD = {"ccompany", "corg", "cpostpattern", "cposition", "cstposition", "cjob", "cpostype", "iscmainpost"};

    /**
     * Queried with "1" to default type on "aentryentity" rows and with "2" for "rentryentity"
     * rows; a default is applied only when exactly one record comes back.
     */
    private static final AppointTypeQueryService APPOINT_TYPE_QUERY_SERVICE = ServiceFactory.getService(AppointTypeQueryService.class);

    private static final ApptReasonGroupQueryService APPT_REASON_GROUP_QUERY_SERVICE = ServiceFactory.getService(ApptReasonGroupQueryService.class);

    /**
     * Both person fields get this plugin as their F7 listener, so the same beforeF7Select filters
     * apply whether the user picks "employee" or "quiteperson".
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        PersonEdit fieldEdit = getView().getControl("employee");
        fieldEdit.addBeforeF7SelectListener(this);
        PersonEdit quiteperson = (PersonEdit) getView().getControl("quiteperson");
        quiteperson.addBeforeF7SelectListener(this);
        addClickListeners("inewentry");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        Object employee = this.getModel().getValue("employee");
        // getId yields 0 when no employee is set, which is how every caller detects an empty
        // employee.
        Long employeeId = getId(employee);
        if (!employeeId.equals(0L)) {
            DynamicObject[] appEmpOrgRel = AppRemHRPIService.getValidBusinessStatusEmpOrgRel(employeeId);
            // Unlike setAENtryEntity, this keeps relations that getExpireStatusAppRemRel would
            // report, so the restored combo can offer more patterns than the rebuild path.
            Set<String> patternSets = Arrays.stream(appEmpOrgRel).map(rel -> rel.getString("apositiontype")).collect(Collectors.toSet());
            setComboItems(patternSets);
        }
        // The "motionpre" field is always hidden on this form, whatever the bill's state.
        getView().setVisible(false, "motionpre");
        setAEntryEntityMustInput();
        setQuitPersonMustInput();
        setAEntryEnable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String propName = args.getProperty().getName();

        // A change of "appremtype" or "employee" rebuilds all three grids, since which relations
        // belong in each grid depends on both values.
        if (HRStringUtils.equals("appremtype", propName) || HRStringUtils.equals("employee", propName)) {
            // A newly picked employee must pass the certificate check; on failure the field is
            // cleared and the method returns at once, skipping the grid rebuild and the
            // required-flag reset at the end.
            if (HRStringUtils.equals("employee", propName) && !HRObjectUtils.isEmpty(getModel().getValue("employee"))) {
                DynamicObject employee = (DynamicObject) getModel().getValue("employee");
                String optName = ResManager.loadKDString("选择待任免人员", "AppRemEntryPlugin_7", "sihc-soecadm-formplugin");
                String appId = AppMetadataCache.getAppInfo("soecadm").getId();
                boolean verifyResult = APP_REM_REG_FORM_SERVICE.verifyCertByEmployee(this.getView(), appId, this.getView().getEntityId(), employee, optName);
                if (!verifyResult) {
                    getModel().setValue("employee", null);
                    return;
                }
            }

            String appremType = (String) getModel().getValue("appremtype");
            // Empty "appremtype" or "2" leaves "appremmethod" empty; every other type forces it to
            // "1".
            if (HRStringUtils.isEmpty(appremType) || HRStringUtils.equals(appremType, "2")) {
                getModel().setValue("appremmethod", null);
            } else {
                getModel().setValue("appremmethod", "1");
            }

            initEntry();
        } else if (HRStringUtils.equals("isleaveaddrecord", propName)) {
            getModel().setValue("employee", null);
            getModel().setValue("quiteperson", null);
            setQuitPersonMustInput();
        } else if (HRStringUtils.equals("apostpattern", propName)) {
            Object employee = this.getModel().getValue("employee");
            Long employeeId = getId(employee);
            if (!employeeId.equals(0L)) {
                setAENtryEntity(employeeId);
                initIEntryEntity(employeeId);
            }
        } else if (HRStringUtils.equals("isappjob", propName)) {
            // Only the first change in the set is read; its row index names the "aentryentity" row
            // being toggled.
            ChangeData changeData = args.getChangeSet()[0];

            if (changeData.getNewValue() != null) {
                int rowIndex = changeData.getRowIndex();
                // Unflagging a row locks its ten editable fields, clears type and reason group,
                // and reloads position data from the relation stored in "aempposorgrelid", so any
                // edits made while flagged are replaced by the relation's own values.
                if (!HRStringUtils.equals("1", changeData.getNewValue().toString())) {
                    this.getView().setEnable(false, rowIndex, new String[]{"aappointtype", "aapptreasongroup", "acompany", "aorg", "aposition", "astposition", "ajob", "ajobgrade", "ajoblevel", "acadrecategory"});
                    this.getModel().setValue("aappointtype", null, rowIndex);
                    this.getModel().setValue("aapptreasongroup", null, rowIndex);

                    Long empposrelId = (Long) this.getModel().getValue("aempposorgrelid", rowIndex);
                    DynamicObject empposorgrelDyn = AppRemHRPIService.getEmpposorgrelDynWithId(empposrelId);

                    if (empposorgrelDyn != null) {
                        String aPositionType = empposorgrelDyn.getString("apositiontype");
                        setAEntryFieldValue(empposorgrelDyn, rowIndex, aPositionType);
                    }
                } else {
                    this.getView().setEnable(true, rowIndex, new String[]{"aappointtype", "aapptreasongroup", "acompany", "aorg", "aposition", "astposition", "ajob", "ajobgrade", "ajoblevel", "acadrecategory"});
                }
            }
            // Runs for every "isappjob" change, including a null new value, because a relation
            // flagged as appointed must leave "ientryentity" and an unflagged one must come back.
            Object employee = this.getModel().getValue("employee");
            Long employeeId = getId(employee);
            initIEntryEntity(employeeId);

        } else if (HRStringUtils.equals("quiteperson", propName)) {
            // Picking a leaving person copies it into "employee", so the rest of the bill keeps
            // working from that one field.
            getModel().setValue("employee", getModel().getValue("quiteperson"));
        }

        // A new "appremtype" also resets leave add-record mode, after the grids have already been
        // rebuilt above.
        if (HRStringUtils.equals("appremtype", propName)) {
            getModel().setValue("isleaveaddrecord", null);
        }

        // Runs after every property change, so the seven appointment controls are never left
        // flagged as required.
        setAEntryEntityMustInput();

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String appremType = (String) getModel().getValue("appremtype");

        // Read as a primitive boolean, so the field value is expected to be a Boolean here.
        boolean isLeaveAddRecord = (boolean) getModel().getValue("isleaveaddrecord");
        // For type "1" no cadre restriction is added; otherwise leave add-record mode uses the
        // full cadre list and normal mode the list from getCadreEmployeeIds.
        if (!HRStringUtils.equals(appremType, "1")) {
            QFilter idFilter;
            if (isLeaveAddRecord) {
                List<Long> cadreEmployeeIds = AppRemHRPIService.getAllCadreEmployeeIds();
                idFilter = new QFilter("id", "in", cadreEmployeeIds);
            } else {
                List<Long> cadreEmployeeIds = AppRemHRPIService.getCadreEmployeeIds();
                idFilter = new QFilter("id", "in", cadreEmployeeIds);
            }

            beforeF7SelectEvent.addCustomQFilter(idFilter);
        }

        QFilter cFilter;

        // Leave add-record mode looks for people whose labour-relation status belongs to the
        // LABRELSTATUSPRD_END group and takes only their latest relation record.
        if (isLeaveAddRecord) {
            cFilter = new QFilter("laborrelstatus", "in", getStatusIds(LABRELSTATUSPRD_END));
            QFilter lastFilter = new QFilter("hrpi_empposorgrel.islatestrecord", "=", "1");
            cFilter.and(lastFilter);

            // Only when the picker was opened by a click, the standard F7 is cancelled and
            // replaced by the "hrpi_empf7redit_sup" list shown as "soebs_employeetreelist"; the
            // use org and close callback are copied so the selection still lands in the field, and
            // the status filter is put on the list parameter directly because the cancelled picker
            // never shows.
            String sourceMethod = beforeF7SelectEvent.getSourceMethod();
            if (HRStringUtils.equals(sourceMethod, "click")) {
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("hrpi_empf7redit_sup", false, 0, true);
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setUseOrgId(formShowParameter.getUseOrgId());
                showParameter.setCloseCallBack(formShowParameter.getCloseCallBack());
                showParameter.setFormId("soebs_employeetreelist");
                showParameter.getListFilterParameter().getQFilters().add(cFilter);
                showParameter.setCustomParam("nameKey", "person.name");
                showParameter.setCustomParam("numberKey", "person.number");
                beforeF7SelectEvent.setCancel(true);
                getView().showForm(showParameter);
            }
        } else {
            // Normal mode needs a LABRELSTATUSPRD_ING status, business status "1" on both the
            // employee and the relation, and the relation's current version.
            cFilter = new QFilter("laborrelstatus", "in", getStatusIds(LABRELSTATUSPRD_ING));
            cFilter.and(new QFilter("businessstatus", "=", "1"));
            cFilter.and(new QFilter("hrpi_empposorgrel.businessstatus", "=", "1"));
            cFilter.and(new QFilter("hrpi_empposorgrel.iscurrentversion", "=", "1"));
        }

        beforeF7SelectEvent.addCustomQFilter(cFilter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // "inewentry" lists the employee's position relations; closedCallBack fills the current-post entry with the picked ones.
        if (HRStringUtils.equals("inewentry", ((Control) evt.getSource()).getKey())) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("hrpi_empposorgrel", true);
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("employee", "=", getId(getModel().getValue("employee"))));
            showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_ID));
            getView().showForm(showParameter);
        }
    }

    /**
     * A null or empty selection leaves "ientryentity" as it was; otherwise the picked relations
     * are reloaded by primary key and replace the whole grid, because setIEntryEntity deletes its
     * rows first instead of appending.
     */
    @Override
    @ExcludeGeneratedReport
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if (HRStringUtils.equals(actionId, CLOSE_BACK_ID)) {
            final ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            final List<Object> relIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            final DynamicObject[] empposorgrels = AppRemHRPIService.getEmpposorgrels(relIds);
            setIEntryEntity(empposorgrels);
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals("presubmit", operateKey)) {
            // If an earlier handler has already cancelled presubmit, neither the checks nor the
            // save run.
            if (args.cancel) {
                return;
            }
            // checkMustInput returns true when something is missing and has already shown the
            // message, so cancelling is enough here.
            if (checkMustInput()) {
                args.setCancel(true);
                return;
            }
            // Marks the bill before the nested "save"; the summary grid is emptied afterwards, so
            // a presubmitted bill keeps no "centryentity" rows until submit rebuilds them.
            getModel().setValue("affairstype", "0");
            getModel().setValue("ispersubmit", "1");
            getView().invokeOperation("save");
            getView().getModel().deleteEntryData("centryentity");


        } else if (HRStringUtils.equals("save", operateKey)) {
            // A number is taken from the "soecadm_appremreg" coding rule only when "billno" is
            // empty, so a bill saved once keeps its number on later saves.
            String billNO = (String) this.getModel().getValue("billno");
            if (HRStringUtils.isEmpty(billNO)) {
                String number = CodeRuleServiceHelper.getNumber("soecadm_appremreg", getModel().getDataEntity(), null);
                this.getModel().setValue("billno", number);
            }
        } else if (HRStringUtils.equals("submit", operateKey)) {
            // Rows whose "isappjob" is exactly "0" are removed before the summary is built; rows
            // holding any other value stay in the grid.
            getView().getModel().setValue("movestatus", null);

            DynamicObjectCollection aentryEntity = getModel().getEntryEntity("aentryentity");
            List<DynamicObject> notAppJob = aentryEntity.stream().filter(entry -> HRStringUtils.equals(entry.getString("isappjob"), "0"))
                    .collect(Collectors.toList());
            aentryEntity.removeAll(notAppJob);
            setCEntryEntity();
        }

    }

    @Override
    @ExcludeGeneratedReport
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals(operateKey, "submit")) {
            if (args.getOperationResult().isSuccess()) {
                BillShowParameter formShowParameter = (BillShowParameter) getView().getFormShowParameter();
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setPkId(formShowParameter.getPkId());
                billShowParameter.setBillStatus(BillOperationStatus.VIEW);
                billShowParameter.setFormId("soecadm_appremreg");
                billShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                billShowParameter.setStatus(OperationStatus.VIEW);
                billShowParameter.getCustomParams().put("isSucess", "1");
                getView().showForm(billShowParameter);
            }
        }


    }

    /**
     * In leave add-record mode the leaving-person field becomes required and is filled from
     * "employee" when one is set; this copy matters on load, since the mode switch in
     * propertyChanged clears both fields first.
     */
    private void setQuitPersonMustInput() {
        boolean isLeaveAddRecord = (boolean) getModel().getValue("isleaveaddrecord");
        PersonEdit personEdit = (PersonEdit) getView().getControl("quiteperson");
        if (isLeaveAddRecord) {
            personEdit.setMustInput(true);
            Object quiteperson = getModel().getValue("employee");
            if (!HRObjectUtils.isEmpty(quiteperson)) {
                getModel().setValue("quiteperson", quiteperson);
            }
        } else {
            personEdit.setMustInput(false);
        }

    }

    /**
     * Row-level lock for "aentryentity": any row whose "isappjob" is not "1", including empty,
     * gets the same ten fields disabled as the "isappjob" branch of propertyChanged, so both field
     * lists must stay in sync.
     */
    private void setAEntryEnable() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("aentryentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject entry = entryEntity.get(index);
            if (!HRStringUtils.equals("1", entry.getString("isappjob"))) {
                this.getView().setEnable(false, index, new String[]{"aappointtype", "aapptreasongroup", "acompany", "aorg", "aposition", "astposition", "ajob", "ajobgrade", "ajoblevel", "acadrecategory"});
            } else {
                this.getView().setEnable(true, index, new String[]{"aappointtype", "aapptreasongroup", "acompany", "aorg", "aposition", "astposition", "ajob", "ajobgrade", "ajoblevel", "acadrecategory"});
            }
        }
    }

    /**
     * Returns true at the first failure, after showing its message. Types "0" and "1" need every
     * flagged appointment row complete and at least one flagged row; type "0" also needs at least
     * one "rentryentity" row with "isremjob" set. Any other type, or an empty one, passes.
     * Example: type "0" with one complete flagged appointment row but no flagged removal row fails
     * on the removal check.
     */
    @ExcludeGeneratedReport
    private boolean checkMustInput() {
        String appremType = (String) this.getModel().getValue("appremtype");
        if (HRStringUtils.equals(appremType, "0") || HRStringUtils.equals(appremType, "1")) {
            DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("aentryentity");
            for (DynamicObject entry : aEntryEntity) {
                boolean isAppJob = entry.getBoolean("isappjob");
                if (isAppJob && isFieldEmpty(entry)) {
                    this.getView().showTipNotification(ResManager.loadKDString("确认拟任职后，请填写“公司”、“部门”、“职位”、“岗位”、“标准岗位”、“干部类别”、“任免类型”。", "AppRemRegSupEditPlugin_4", "sihc-soecadm-formplugin"));
                    return true;
                }
            }
            List<DynamicObject> appDyns = aEntryEntity.stream().filter(entry -> entry.getBoolean("isappjob")).collect(Collectors.toList());
            if (appDyns.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请至少选择一个拟任职信息。", "AppRemRegSupEditPlugin_6", "sihc-soecadm-formplugin"));
                return true;
            }

        }

        if (HRStringUtils.equals(appremType, "0")) {
            DynamicObjectCollection rEntryEntity = this.getModel().getEntryEntity("rentryentity");
            List<DynamicObject> remDyns = rEntryEntity.stream().filter(entry -> entry.getBoolean("isremjob")).collect(Collectors.toList());
            if (remDyns.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请至少选择一个拟免职信息。", "AppRemRegSupEditPlugin_7", "sihc-soecadm-formplugin"));
                return true;
            }

        }
        return false;
    }

    /**
     * Type, company, org and cadre category are always required; the header "apostpattern" picks
     * which one position field is also required: "0" needs "astposition", "1" needs "aposition",
     * "2" needs "ajob", and any other value needs none of them. Example: pattern "1" with
     * "aposition" empty returns true even when "ajob" is filled.
     */
    @ExcludeGeneratedReport
    private boolean isFieldEmpty(DynamicObject entry) {

        Object aappointtype = entry.get("aappointtype");
        Object aCompany = entry.get("acompany");
        Object aOrg = entry.get("aorg");
        Object aCadreCategory = entry.get("acadrecategory");

        String apostPattern = (String) getModel().getValue("apostpattern");
        Object astPosition = entry.get("astposition");
        Object aPosition = entry.get("aposition");
        Object aJob = entry.get("ajob");

        return HRObjectUtils.isEmpty(aappointtype) || HRObjectUtils.isEmpty(aCompany) || HRObjectUtils.isEmpty(aOrg) || HRObjectUtils.isEmpty(aCadreCategory)
                || (HRStringUtils.equals(apostPattern, "0") && HRObjectUtils.isEmpty(astPosition))
                || (HRStringUtils.equals(apostPattern, "1") && HRObjectUtils.isEmpty(aPosition))
                || (HRStringUtils.equals(apostPattern, "2") && HRObjectUtils.isEmpty(aJob));
    }


    /**
     * Clears the required flag on all seven appointment controls each time it is called;
     * completeness is enforced per row by checkMustInput, and only for rows flagged "isappjob".
     */
    private void setAEntryEntityMustInput() {
        BasedataEdit aPointType = (BasedataEdit) this.getControl("aappointtype");
        aPointType.setMustInput(false);
        BasedataEdit aCadreCategory = (BasedataEdit) this.getControl("acadrecategory");
        aCadreCategory.setMustInput(false);
        BasedataEdit aCompany = (BasedataEdit) this.getControl("acompany");
        aCompany.setMustInput(false);
        BasedataEdit aOrg = (BasedataEdit) this.getControl("aorg");
        aOrg.setMustInput(false);
        BasedataEdit aPosition = (BasedataEdit) this.getControl("aposition");
        aPosition.setMustInput(false);
        BasedataEdit aStdPosition = (BasedataEdit) this.getControl("astposition");
        aStdPosition.setMustInput(false);
        BasedataEdit ajob = (BasedataEdit) this.getControl("ajob");
        ajob.setMustInput(false);
    }


    /**
     * Rebuilds "centryentity" from scratch: appointed rows come first, then the current rows not
     * removed or appointed. Rows are created in one batch between beginInit and endInit, and the
     * view is refreshed by hand afterwards.
     */
    @ExcludeGeneratedReport
    private void setCEntryEntity() {
        getView().getModel().deleteEntryData("centryentity");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        DynamicObjectCollection ientryEntity = model.getEntryEntity("ientryentity");
        DynamicObjectCollection rentryEntity = model.getEntryEntity("rentryentity");
        DynamicObjectCollection aentryEntity = model.getEntryEntity("aentryentity");

        // Keyed by the relation id stored on each current row; two current rows holding the same
        // "iempposorgrelid" would make toMap throw IllegalStateException.
        Map<Long, DynamicObject> iEntryMap = ientryEntity.stream().collect(Collectors.toMap(ientry -> ientry.getLong("iempposorgrelid"), ientry -> ientry));


        // Only removal rows whose "isremjob" string equals "1" count as removed.
        List<Long> remEmpPosOrgIds = rentryEntity.stream().filter(rentry -> HRStringUtils.equals(rentry.getString("isremjob"), "1"))
                .map(rentry -> rentry.getLong("rempposorgrelid")).collect(Collectors.toList());

        List<Long> appEmpPosOrgIds = aentryEntity.stream().filter(aentry -> HRStringUtils.equals(aentry.getString("isappjob"), "1"))
                .map(aentry -> aentry.getLong("aempposorgrelid")).collect(Collectors.toList());
        // Keep only the current positions that are neither removed nor appointed
        for (Long remEmpPosOrgId : remEmpPosOrgIds) {
            iEntryMap.remove(remEmpPosOrgId);
        }

        for (Long appEmpPosOrgId : appEmpPosOrgIds) {
            iEntryMap.remove(appEmpPosOrgId);
        }

        TableValueSetter vs = new TableValueSetter();

        for (String name : CENTRY_FIELD) {
            vs.addField(name);
        }

        // Example: one appointed row with "isamainpost" "1" sets this flag, and every remaining
        // current row is then written with main-post "0".
        boolean ismainpost = false;
        for (DynamicObject aentry : aentryEntity) {
            String isAppJob = aentry.getString("isappjob");
            if (HRStringUtils.equals(isAppJob, "1")) {
                // Appointed rows all take the header "apostpattern" as their pattern, while
                // current rows below keep their own "ipostpattern".
                vs.addRow(new Object[]{aentry.get("acompany.id"), aentry.get("aorg.id"),
                        model.getValue("apostpattern"),
                        aentry.get("aposition.id"), aentry.get("astposition.id"), aentry.get("ajob.id"), aentry.get("apostype.id"), aentry.getString("isamainpost")});
                if (HRStringUtils.equals("1", aentry.getString("isamainpost"))) {
                    ismainpost = true;
                }
            }
        }

        // An appointed main post takes the main-post flag away from the remaining positions
        for (DynamicObject ientry : iEntryMap.values()) {
            String isMainPost;
            if (ismainpost) {
                isMainPost = "0";
            } else {
                isMainPost = ientry.getString("isimainpost");
            }

            vs.addRow(new Object[]{ientry.get("icompany.id"), ientry.get("iorg.id"), ientry.get("ipostpattern"),
                    ientry.get("iposition.id"), ientry.get("istposition.id"), ientry.get("ijob.id"), ientry.get("ipostype.id"), isMainPost});
        }
        model.batchCreateNewEntryRow("centryentity", vs);
        model.endInit();

        // Column visibility is recalculated from the new rows between the two refreshes of the
        // grid.
        getView().updateView("centryentity");
        cEntryEntityVisible();
        getView().updateView("centryentity");
    }


    /**
     * Always empties "ientryentity" first; an empty array leaves the grid empty and skips
     * iEntryEntityVisible, so the column visibility from the previous fill stays.
     */
    private void setIEntryEntity(final DynamicObject[] empposorgrels) {
        this.getModel().deleteEntryData("ientryentity");

        if (empposorgrels.length == 0) {
            return;
        }
        // Rows are filled in empSorted order: primary relation, then full-time and part-time
        // posts, each newest first.
        List<DynamicObject> empposrelList = empSorted(empposorgrels);

        this.getModel().batchCreateNewEntryRow("ientryentity", empposorgrels.length);
        for (int index = 0; index < empposrelList.size(); index++) {
            DynamicObject empposorgrel = empposrelList.get(index);
            this.getModel().setValue("icompany", empposorgrel.get("company"), index);
            this.getModel().setValue("iorg", empposorgrel.get("adminorg"), index);
            String aPositionType = empposorgrel.getString("apositiontype");
            this.getModel().setValue("ipostpattern", aPositionType, index);
            // Only the position field that matches the relation's pattern is written; the other
            // two stay empty on that row.
            if (HRStringUtils.equals(aPositionType, PostPatterEnum.POSITION.getNumber())) {
                this.getModel().setValue("iposition", empposorgrel.get("position"), index);
            } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.JOB.getNumber())) {
                this.getModel().setValue("ijob", empposorgrel.get("job"), index);
            } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.STDPOSITION.getNumber())) {
                this.getModel().setValue("istposition", empposorgrel.get("stdposition"), index);
            }
            this.getModel().setValue("ipostype", empposorgrel.get("postype"), index);
            this.getModel().setValue("isimainpost", empposorgrel.get("isprimary"), index);
            Long empPosOrgRelId = empposorgrel.getLong("id");
            this.getModel().setValue("iempposorgrelid", empPosOrgRelId, index);
        }

        iEntryEntityVisible();
    }

    /**
     * Clears all three grids, then refills them in a set order: removals, appointments, then
     * current positions, because the current-position query excludes relations already flagged in
     * "aentryentity".
     */
    private void initEntry() {
        getModel().deleteEntryData("ientryentity");
        getModel().deleteEntryData("rentryentity");
        getModel().deleteEntryData("aentryentity");

        Object employee = this.getModel().getValue("employee");
        Long employeeId = getId(employee);
        if (!employeeId.equals(0L)) {
            setREntrtyEntity(employeeId);
            setAENtryEntity(employeeId);
            initIEntryEntity(employeeId);
        } else {
            // With no employee, an empty pattern set makes setComboItems offer all three patterns.
            final Set<String> patternSets = Sets.newHashSetWithExpectedSize(16);
            setComboItems(patternSets);
        }
    }

    /**
     * Cadres keep only relations that already have a record from getAppRemRelByEmpposrelIds, and
     * type "1" also requires business status "1". Non-cadres get at most one INT_ONETHOONE
     * relation plus every INT_ONETHOTWE relation with status "1". Relations flagged in
     * "aentryentity" are always left out.
     */
    private void initIEntryEntity(Long employeeId) {
        final boolean isCadre = PersonExternalService.isCadre(employeeId);
        final DynamicObject[] allBusinessStatusEmpOrgRel = AppRemHRPIService.getAllBusinessStatusEmpOrgRel(employeeId);
        final DynamicObjectCollection aentryEntity = getModel().getEntryEntity("aentryentity");
        final List<Long> appRelIds = aentryEntity.stream().filter(entry -> HRStringUtils.equals("1", entry.getString("isappjob")))
                .map(entry -> entry.getLong("aempposorgrelid"))
                .collect(Collectors.toList());
        if (isCadre) {
            List<Long> empposrelIds = Arrays.stream(allBusinessStatusEmpOrgRel).map(rel -> rel.getLong("id")).collect(Collectors.toList());
            DynamicObject[] existDyns = AppRemHRPIService.getAppRemRelByEmpposrelIds(empposrelIds);
            List<Long> existAppRemRelIds = Arrays.stream(existDyns).map(dyn -> dyn.getLong("empposrel.id")).collect(Collectors.toList());
            String appremtype = (String) getModel().getValue("appremtype");

            if (HRStringUtils.equals(appremtype, "1")) {
                List<DynamicObject> empposrels = Arrays.stream(allBusinessStatusEmpOrgRel).filter(rel -> HRStringUtils.equals(rel.getString("businessstatus"), "1"))
                        .filter(rel -> !appRelIds.contains(rel.getLong("id"))).filter(rel -> existAppRemRelIds.contains(rel.getLong("id")))
                        .collect(Collectors.toList());
                setIEntryEntity(empposrels.toArray(new DynamicObject[0]));
            } else {
                List<DynamicObject> empposrels = Arrays.stream(allBusinessStatusEmpOrgRel).filter(rel -> existAppRemRelIds.contains(rel.getLong("id")))
                        .filter(rel -> !appRelIds.contains(rel.getLong("id"))).collect(Collectors.toList());
                setIEntryEntity(empposrels.toArray(new DynamicObject[0]));
            }
        } else {
            List<DynamicObject> relList = Lists.newArrayListWithCapacity(16);
            // Status "1" is tried first; only when no INT_ONETHOONE relation has it is status "2"
            // tried. Example: two such relations in status "1" with different "bsed" yield just
            // the later one.
            addRelList(allBusinessStatusEmpOrgRel, "1", appRelIds, relList);
            if (relList.isEmpty()) {
                addRelList(allBusinessStatusEmpOrgRel, "2", appRelIds, relList);
            }
            List<DynamicObject> empposrelList = Arrays.stream(allBusinessStatusEmpOrgRel).filter(rel -> INT_ONETHOTWE.equals(rel.getLong("postype.id")))
                    .filter(rel -> HRStringUtils.equals("1", rel.getString("businessstatus")))
                    .filter(rel -> !appRelIds.contains(rel.getLong("id"))).collect(Collectors.toList());
            relList.addAll(empposrelList);
            setIEntryEntity(relList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Appends at most one relation: among INT_ONETHOONE relations in the given business status
     * that are not flagged for appointment, the one with the greatest "bsed"; nothing is added
     * when none match.
     */
    private static void addRelList(DynamicObject[] allBusinessStatusEmpOrgRel, String businessStatus,
                                   List<Long> appRelIds, List<DynamicObject> relList) {
        Arrays.stream(allBusinessStatusEmpOrgRel).filter(rel -> INT_ONETHOONE.equals(rel.getLong("postype.id")))
                .filter(rel -> HRStringUtils.equals(businessStatus, rel.getString("businessstatus")))
                .filter(rel -> !appRelIds.contains(rel.getLong("id")))
                .max(Comparator.comparing(rel -> rel.getDate("bsed"))).ifPresent(relList::add);
    }

    /**
     * Empties "aentryentity" and refills it only when the type is not "2", valid relations exist,
     * and a pattern is chosen; "isAddRecord" sits in the page cache while rows are created and is
     * removed once they are filled.
     */
    private void setAENtryEntity(Long employeeId) {

        getView().getPageCache().put("isAddRecord", "1");
        this.getModel().deleteEntryData("aentryentity");
        String appremType = (String) this.getModel().getValue("appremtype");
        if (HRStringUtils.equals(appremType, "2")) {
            return;
        }

        DynamicObject[] appEmpOrgRels = AppRemHRPIService.getValidBusinessStatusEmpOrgRel(employeeId);
        if (appEmpOrgRels.length == 0) {
            return;
        }

        List<Long> empposrelIds = Arrays.stream(appEmpOrgRels).map(rel -> rel.getLong("id")).collect(Collectors.toList());
        // Relations reported by getExpireStatusAppRemRel are kept out of both the combo options
        // and the rows built below.
        List<Long> expireStatusRelIds = AppRemHRPIService.getExpireStatusAppRemRel(empposrelIds);

        Set<String> patternSets = Arrays.stream(appEmpOrgRels).filter(rel -> !expireStatusRelIds.contains(rel.getLong("id")))
                .map(rel -> rel.getString("apositiontype")).collect(Collectors.toSet());
        setComboItems(patternSets);

        // The header pattern is read after the combo is replaced; when it is empty no rows are
        // built, and picking a pattern later comes back through the "apostpattern" branch of
        // propertyChanged.
        String value = (String) getModel().getValue("apostpattern");
        if (patternSets.size() == 1) {

        }

        String aPostPattern = value;
        if (HRStringUtils.isEmpty(aPostPattern)) {
            return;
        }
        List<DynamicObject> collect = Arrays.stream(appEmpOrgRels).filter(rel -> !expireStatusRelIds.contains(rel.getLong("id")))
                .filter(rel -> HRStringUtils.equals(rel.getString("apositiontype"), aPostPattern)).collect(Collectors.toList());
        if (collect.isEmpty()) {
            return;
        }
        // Rows are created first so the defaults can be applied to every row before each row's
        // relation data is written.
        this.getModel().batchCreateNewEntryRow("aentryentity", collect.size());

        setEntryAppRemTypeAndAppRemReasonWhenOnlyOne();

        getView().getPageCache().put("isAddRecord", "1");
        List<DynamicObject> empposrelList = empSorted(collect.toArray(new DynamicObject[0]));
        int tag = 0;
        // "tag" advances with "index", so sorted relation n fills row n.
        for (int index = 0; index < empposrelList.size(); index++) {
            DynamicObject empOrgRel = empposrelList.get(index);
            String aPositionType = empOrgRel.getString("apositiontype");
            setAEntryFieldValue(empOrgRel, tag, aPositionType);
            tag++;
        }
        getView().getPageCache().remove("isAddRecord");

    }

    /**
     * Writes type and reason group queried with "1" onto every appointment row, but only when the
     * query returns exactly one record; with zero or several the fields stay for the user to
     * choose.
     */
    private void setEntryAppRemTypeAndAppRemReasonWhenOnlyOne() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("aentryentity");
        DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("1");
        DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("1");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                for (int index = 0; index < entryEntity.size(); index++) {
                    this.getModel().setValue("aappointtype", appointType[0].get("id"), index);
                }
            }
            if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                for (int index = 0; index < entryEntity.size(); index++) {
                    this.getModel().setValue("aapptreasongroup", apptReasonGroup[0].get("id"), index);
                }
            }
        }
    }


    /**
     * Copies company, org, the one position field that matches the pattern, post type, main-post
     * flag and relation id into row "tag". The cadre category comes from the record returned by
     * getAppointRemoveRelDyn and is cleared when that record or its "cadrecat" is empty, so
     * reverting a row also drops a category entered by hand.
     */
    private void setAEntryFieldValue(DynamicObject empOrgRel, int tag, String aPositionType) {
        this.getModel().setValue("acompany", empOrgRel.get("company"), tag);
        this.getModel().setValue("aorg", empOrgRel.get("adminorg"), tag);
        if (HRStringUtils.equals(aPositionType, PostPatterEnum.POSITION.getNumber())) {
            this.getModel().setValue("aposition", empOrgRel.get("position"), tag);
        } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.JOB.getNumber())) {
            this.getModel().setValue("ajob", empOrgRel.get("job"), tag);
        } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.STDPOSITION.getNumber())) {
            this.getModel().setValue("astposition", empOrgRel.get("stdposition"), tag);
        }
        this.getModel().setValue("apostype", empOrgRel.get("postype"), tag);
        this.getModel().setValue("isamainpost", empOrgRel.get("isprimary"), tag);
        Long empPosOrgRelId = empOrgRel.getLong("id");
        this.getModel().setValue("aempposorgrelid", empPosOrgRelId, tag);
        DynamicObject appointRemoveRelDyn = AppRemHRPIService.getAppointRemoveRelDyn(empPosOrgRelId);
        if (!HRObjectUtils.isEmpty(appointRemoveRelDyn)) {
            DynamicObject cadrecat = appointRemoveRelDyn.getDynamicObject("cadrecat");
            if (!HRObjectUtils.isEmpty(cadrecat)) {
                this.getModel().setValue("acadrecategory", cadrecat, tag);
            } else {
                this.getModel().setValue("acadrecategory", null, tag);
            }
        } else {
            this.getModel().setValue("acadrecategory", null, tag);
        }
    }


    /**
     * Options always appear in the fixed order "1", "0", "2", whatever order the set holds, and an
     * empty set offers all three. Example: a set of "2" and "0" yields "0" then "2".
     */
    private void setComboItems(Set<String> patternSets) {


        List<ComboItem> comboItems = new ArrayList<>(3);
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(ResManager.loadKDString("标准岗位", "AppRemRegSupEditPlugin_0", "sihc-soecadm-formplugin")));
        comboItem.setValue("0");
        ComboItem comboItem2 = new ComboItem();
        comboItem2.setCaption(new LocaleString(ResManager.loadKDString("岗位", "AppRemRegSupEditPlugin_1", "sihc-soecadm-formplugin")));
        comboItem2.setValue("1");
        ComboItem comboItem3 = new ComboItem();
        comboItem3.setCaption(new LocaleString(ResManager.loadKDString("职位", "AppRemRegSupEditPlugin_2", "sihc-soecadm-formplugin")));
        comboItem3.setValue("2");

        if (patternSets.isEmpty()) {
            comboItems.add(comboItem2);
            comboItems.add(comboItem);
            comboItems.add(comboItem3);
        } else {
            if (patternSets.contains("1")) {
                comboItems.add(comboItem2);
            }

            if (patternSets.contains("0")) {
                comboItems.add(comboItem);
            }
            if (patternSets.contains("2")) {
                comboItems.add(comboItem3);
            }

        }
        ComboEdit postPattern = getView().getControl("apostpattern");
        postPattern.setComboItems(comboItems);
    }


    /**
     * Skipped for type "1", and nothing is added when getExpireBusinessStatusEmpOrgRel returns no
     * relations. Each row receives relation data, the cadre category when one exists, and type and
     * reason group queried with "2" when exactly one record is returned.
     */
    @ExcludeGeneratedReport
    private void setREntrtyEntity(Long employeeId) {
        String appremType = (String) this.getModel().getValue("appremtype");
        if (HRStringUtils.equals(appremType, "1")) {
            return;
        }

        DynamicObject[] remEmpOrgRel = AppRemHRPIService.getExpireBusinessStatusEmpOrgRel(employeeId);
        if (remEmpOrgRel.length == 0) {
            return;
        }
        this.getModel().batchCreateNewEntryRow("rentryentity", remEmpOrgRel.length);
        DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("2");
        DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("2");
        List<DynamicObject> empposrelList = empSorted(remEmpOrgRel);
        for (int index = 0; index < empposrelList.size(); index++) {
            DynamicObject empOrgRel = empposrelList.get(index);
            this.getModel().setValue("rcompany", empOrgRel.get("company"), index);
            this.getModel().setValue("rorg", empOrgRel.get("adminorg"), index);
            String aPositionType = empOrgRel.getString("apositiontype");

            this.getModel().setValue("rpostpattern", aPositionType, index);
            if (HRStringUtils.equals(aPositionType, PostPatterEnum.POSITION.getNumber())) {
                this.getModel().setValue("rposition", empOrgRel.get("position"), index);
            } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.JOB.getNumber())) {
                this.getModel().setValue("rjob", empOrgRel.get("job"), index);
            } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.STDPOSITION.getNumber())) {
                this.getModel().setValue("rstposition", empOrgRel.get("stdposition"), index);
            }
            this.getModel().setValue("rpostype", empOrgRel.get("postype"), index);
            this.getModel().setValue("isrmainpost", empOrgRel.get("isprimary"), index);
            this.getModel().setValue("rdepemp", empOrgRel.get("depemp"), index);
            Long empPosOrgRelId = empOrgRel.getLong("id");
            this.getModel().setValue("rempposorgrelid", empPosOrgRelId, index);
            // The category is only written when found; rows are freshly created, so a missing one
            // simply stays empty.
            DynamicObject appointRemoveRelDyn = AppRemHRPIService.getAppointRemoveRelDyn(empPosOrgRelId);
            if (!HRObjectUtils.isEmpty(appointRemoveRelDyn)) {
                DynamicObject cadrecat = appointRemoveRelDyn.getDynamicObject("cadrecat");
                if (!HRObjectUtils.isEmpty(cadrecat)) {
                    this.getModel().setValue("rcadrecategory", cadrecat, index);
                }
            }
            if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                this.getModel().setValue("rappointtype", appointType[0].get("id"), index);
            }
            if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                this.getModel().setValue("rapptreasongroup", apptReasonGroup[0].get("id"), index);
            }
        }
        // Column visibility for this grid is set by the shared form service, not by a local helper
        // like iEntryEntityVisible.
        APP_REM_REG_FORM_SERVICE.rEntryEntityVisible(this.getView());
    }


    // Primary posts first, then full-time and part-time posts, each newest first
    private List<DynamicObject> empSorted(final DynamicObject[] empOrgRels) {
        List<DynamicObject> listEmpposorgrelsSorted = new ArrayList<>(10);
        List<DynamicObject> primaryList = new ArrayList<>(10);
        List<DynamicObject> fullTimeList = new ArrayList<>(10);
        List<DynamicObject> partTimeList = new ArrayList<>(10);

        // A relation with "isprimary" "1" goes only to the primary list, because the post-type
        // checks also require "isprimary" "0". Relations whose post type is neither constant, or
        // whose flag is neither value, are left out. Example: primary A, then full-time B and C
        // with C's "bsed" later, gives A, C, B.
        for (DynamicObject listEmpposorgrel : empOrgRels) {
            String isPrimary = listEmpposorgrel.getString("isprimary");
            if ("1".equals(isPrimary)) {
                primaryList.add(listEmpposorgrel);
            }
            Long posType = listEmpposorgrel.getLong("postype.id");
            if (posType.equals(INT_ONETHOONE) && "0".equals(isPrimary)) {
                fullTimeList.add(listEmpposorgrel);
            } else if (posType.equals(INT_ONETHOTWE) && "0".equals(isPrimary)) {
                partTimeList.add(listEmpposorgrel);
            }
        }

        // Ascending sort followed by reverse gives newest first; relations with equal "bsed" end
        // up in reverse of their input order.
        List<DynamicObject> fullTimeListSorted =
                fullTimeList.stream().sorted(Comparator.comparing(emp -> emp.getDate("bsed"))).collect(Collectors.toList());
        Collections.reverse(fullTimeListSorted);

        List<DynamicObject> partTimeListSorted =
                partTimeList.stream().sorted(Comparator.comparing(emp -> emp.getDate("bsed"))).collect(Collectors.toList());
        Collections.reverse(partTimeListSorted);

        listEmpposorgrelsSorted.addAll(primaryList);
        listEmpposorgrelsSorted.addAll(fullTimeListSorted);
        listEmpposorgrelsSorted.addAll(partTimeListSorted);

        return listEmpposorgrelsSorted;
    }


    /**
     * Loads enabled "hbss_laborrelstatus" records whose "labrelstatusprd" equals the argument
     * through the cache and returns their ids; the result is an empty list when nothing matches.
     */
    private List<Long> getStatusIds(Long labrelStatus) {
        QFilter qFilter = new QFilter("labrelstatusprd", "=", labrelStatus);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> entityCfMap =
                BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus", "id", new QFilter[]{qFilter, enableFilter});
        List<Long> result = Lists.newArrayListWithCapacity(16);
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(entityCfMap)) {
            entityCfMap.values().forEach(labrel -> result.add(labrel.getLong("id")));
        }
        return result;
    }

    /**
     * A Long is returned as is, a DynamicObject yields its "id", and anything else, null included,
     * yields 0, which callers treat as no employee.
     */
    private Long getId(Object obj) {
        if (obj instanceof Long) {
            return (Long) obj;
        } else if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        } else {
            return 0L;
        }
    }

    /**
     * Hides all three position columns and then shows each column needed by at least one row; any
     * pattern other than "0" or "1", including empty, shows "cjob".
     */
    @ExcludeGeneratedReport
    private void cEntryEntityVisible() {
        final DynamicObjectCollection iEntryEntity = this.getModel().getEntryEntity("centryentity");
        this.getView().setVisible(Boolean.FALSE, "cposition", "cstposition", "cjob");
        for (DynamicObject entry : iEntryEntity) {
            String postPattern = entry.getString("cpostpattern");
            if ("0".equals(postPattern)) {
                this.getView().setVisible(Boolean.TRUE, "cstposition");
            } else if ("1".equals(postPattern)) {
                this.getView().setVisible(Boolean.TRUE, "cposition");
            } else {
                this.getView().setVisible(Boolean.TRUE, "cjob");
            }
        }
    }

    /**
     * Same rule as cEntryEntityVisible applied to "ientryentity": a column stays visible if any
     * row's "ipostpattern" needs it, and empty or unknown patterns show "ijob".
     */
    private void iEntryEntityVisible() {
        final DynamicObjectCollection iEntryEntity = this.getModel().getEntryEntity("ientryentity");
        this.getView().setVisible(Boolean.FALSE, "iposition", "istposition", "ijob");
        for (DynamicObject entry : iEntryEntity) {
            String postPattern = entry.getString("ipostpattern");
            if ("0".equals(postPattern)) {
                this.getView().setVisible(Boolean.TRUE, "istposition");
            } else if ("1".equals(postPattern)) {
                this.getView().setVisible(Boolean.TRUE, "iposition");
            } else {
                this.getView().setVisible(Boolean.TRUE, "ijob");
            }
        }

    }

}
