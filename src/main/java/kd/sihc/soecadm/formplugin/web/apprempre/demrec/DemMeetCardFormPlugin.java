/*
 * Drives a meeting-recommendation card that is shown as a child view inside a parent form. It lets
 * the user add internal candidates (employees picked in a list box) or external candidates to the
 * mrecsubentry grid, copies newly added candidates into a sibling result view's rrecsubentry grid,
 * and works out each row's recommendation ratio from its vote count. The sibling view is found
 * through the parent view's page cache: this view's page id maps to a flex key in
 * cache_decrecm_child_view, and that flex key is looked up in cache_decrecr_child_view. Process
 * data fetched while adding candidates is stored in the parent cache under processData and read
 * back when a row's process operation runs. A grid data listener registered in initialize hides
 * the process operation on rows that have no process.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.domain.process.OrgProcessHandleDomainService;
import kd.sihc.soecadm.business.formservice.apprempre.DemRecPreService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.common.constants.demrecpre.DemRecPreConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

public class DemMeetCardFormPlugin extends AbstractFormPlugin implements DemRecPreConstants {
    /**
     * Static service handles shared by all instances; the plugin keeps no instance fields, so all
     * of its state lives in the form models and the parent page cache.
     */
    private static final HRBaseServiceHelper EMPLOYEE = new HRBaseServiceHelper("hrpi_employee");
    private static final AppRemPersonExternalService appRemPersonExternalService = ServiceFactory.getService(AppRemPersonExternalService.class);
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);
    private static final DemRecPreService DEMRECPRESERVICE = ServiceFactory.getService(DemRecPreService.class);
    private static final OrgProcessHandleDomainService ORGPROCESS_HANDLEDOMAIN_SERVICE = kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(OrgProcessHandleDomainService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only these four buttons reach click; entry deletion and the row process operation come
        // through the operation events instead.
        this.addClickListeners("btnaddin", "btnaddout", "btn_up", "btn_down");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The first bind passes true to the visibility check and fold mode "0", while every later
        // refresh after rows are added or deleted passes false and "1".
        MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(this.getView(), "mrecsubentry", "misprocess", true);
        MOTIONPRE_SERVICE.initEntryFold("0", "mrecsubentry",this.getView());

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control )evt.getSource();
        String key = source.getKey();
        // Both add buttons do nothing when the card has no parent view, because the callbacks read
        // the parent's page cache and reach the sibling view through it.
        IFormView parentView = this.getView().getParentView();
        if ("btnaddin".equals(key)) {
            if (null != parentView) {
                MOTIONPRE_SERVICE.showDemInPerBox(new CloseCallBack(this, "closecallback_inperbox"), "0", this.getView());
            }
        } else if ("btnaddout".equals(key)) {
            if (null != parentView) {
                // The check uses the current user and a fixed permission item on
                // soecs_appremperson; if it fails, the error is shown and the external box is
                // never opened.
                boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm", "soecs_appremperson", "4715a0df000000ac");
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“任免人员”的“修改”权限，请联系管理员。",
                            "AddExTerPerFormPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                    return;
                }
                MOTIONPRE_SERVICE.showOutPerBox("soecadm_addexterper", new CloseCallBack(this, "closecallback_outperbox"), this.getView());
            }
        } else if ("btn_down".equals(key)) {
            // btn_down shows the perenrtyflex panel and swaps itself for btn_up, and btn_up
            // reverses both steps, so the two buttons take turns being visible.
            this.getView().setVisible(true, new String[]{"btn_up"});
            this.getView().setVisible(false, new String[]{"btn_down"});
            this.getView().setVisible(true, new String[]{"perenrtyflex"});

        } else if ("btn_up".equals(key)) {
            this.getView().setVisible(false, new String[]{"btn_up"});
            this.getView().setVisible(true, new String[]{"btn_down"});
            this.getView().setVisible(false, new String[]{"perenrtyflex"});

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        // Runs before deleteentry, and only when rows are selected; just the first selected row's
        // candidate is passed to the service, together with the parent's demrec type and the
        // cache_decrecm_child_view key.
        if (HRStringUtils.equals(key, "deleteentry")) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("mrecsubentry");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length > 0) {
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("mrecsubentry");
                DynamicObject dynamicObject = (DynamicObject)dynamicObjectCollection.get(selectRows[0]);
                String demRecType = DEMRECPRESERVICE.getDemRecType(this.getView().getParentView());
                // mappremperson.id is the appointment person reference, the same id that the add
                // callbacks write into both grids, not the employee id.
                Long appremPersonId = dynamicObject.getLong("mappremperson.id");
                DEMRECPRESERVICE.deleteDemRecPerson(this.getView(), appremPersonId, demRecType,"cache_decrecm_child_view");
            }
        }
    }




    @ExcludeGeneratedReport
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // For the internal box returnData is a ListSelectedRowCollection of employees; for the
        // external box it is one value written directly as the appointment person reference.
        Object returnData = closedCallBackEvent.getReturnData();
        if ("closecallback_inperbox".equals(closedCallBackEvent.getActionId())) {
            String optName = ResManager.loadKDString("添加内部人选", "MotionPreFormPlugin_5", "sihc-soecadm-formplugin", new Object[0]);
            // Certificate verification runs before the empty check and uses the parent's entity
            // id; a false result drops the whole addition.
            boolean verifyResult = MOTIONPRE_SERVICE.verifyCertByChooseData(this.getView(), (ListSelectedRowCollection) returnData, optName, this.getView().getParentView().getEntityId());
            if (verifyResult) {
                if (!HRObjectUtils.isEmpty(returnData)) {
                    ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                    // The service gets the number of picked rows along with the mmotiontypemode
                    // field; a false result returns before the model is touched, so nothing is
                    // added.
                    Boolean more = MOTIONPRE_SERVICE.checkPerNum(selectedRows.size(), "mrecsubentry", "mmotiontypemode", this.getView());
                    if (!more) {
                        return;
                    }
                    AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
                    // Rows are created in bulk between beginInit and endInit, and there is no
                    // return in between, so the model is never left in init mode.
                    model.beginInit();
                    // Two setters are filled side by side: M gets every picked person for this
                    // card, while R gets only the people not yet listed in the sibling result
                    // grid.
                    TableValueSetter tableValueSetterM = new TableValueSetter(new String[0]);
                    tableValueSetterM.addField("mappremperson", new Object[0]);

                    final TableValueSetter tableValueSetterR = new TableValueSetter(new String[0]);
                    tableValueSetterR.addField("rappremperson", new Object[0]);

                    IPageCache pageCache = this.getView().getParentView().getPageCache();
                    String cache = pageCache.get("cache_decrecm_child_view");
                    Map<String, String> cacheMap = (Map) SerializationUtils.fromJsonString(cache, Map.class);
                    // The flex key pairs this card with its result view; the same key is used
                    // below to find the result page id.
                    String flexKey = cacheMap.get(this.getView().getPageId());
                    String pageIdT = MOTIONPRE_SERVICE.getDemRecPageId(pageCache, "cache_decrecr_child_view", flexKey, "r");
                    // Ids already in the result grid come back as strings, which is why the
                    // membership test below compares against String.valueOf of the Long id.
                    final List<String> appRemPerIdList = MOTIONPRE_SERVICE.getAppRemPerIdList(pageIdT, "rrecsubentry", "rappremperson", this.getView());
                    //查询所选人员的进程
                    List<Long> employeeIds = selectedRows.stream().map(listSelectedRow ->(Long) listSelectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
                    // Process data is fetched once for all picked employees, keyed by employee id,
                    // and stored under processData so the misprocess operation in afterDoOperation
                    // can look it up by the same employee id.
                    Map<Long, Object> orgProcessWithEmployees = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessWithEmployees(employeeIds);
                    //进程存入上级页面缓存
                    MOTIONPRE_SERVICE.saveProcessWithPageCache(this.getView().getParentView(), "processData", orgProcessWithEmployees);

                    selectedRows.stream().forEach(listSelectedRow -> {
                        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                        // Each picked employee is loaded and turned into an appointment person
                        // record by saveOrUpdateByEmployee, and the id it returns, not the
                        // employee id, fills the rows.
                        DynamicObject dynamicObject = EMPLOYEE.loadDynamicObject(new QFilter("id", "=", primaryKeyValue));
                        Long appRemPerId = appRemPersonExternalService.saveOrUpdateByEmployee(dynamicObject);
                        tableValueSetterM.addRow(new Object[]{appRemPerId});
                        // A row counts as having a process when the fetched map holds a non-null
                        // value for that employee; this flag drives the visibility check and the
                        // grid listener in initialize.
                        boolean existProcess = orgProcessWithEmployees.get((Long)primaryKeyValue) != null;
                        tableValueSetterM.addField("misprocess", new Object[]{existProcess});
                        //查询对应分录中是否已包含此人选(表数据)。
                        if (!appRemPerIdList.contains(String.valueOf(appRemPerId))) {
                            tableValueSetterR.addRow(new Object[]{appRemPerId});
                            tableValueSetterR.addField("risprocess", new Object[]{existProcess});
                        }
                    });
                    model.batchCreateNewEntryRow("mrecsubentry", tableValueSetterM);
                    model.endInit();
                    MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(this.getView(), "mrecsubentry", "misprocess", false);
                    MOTIONPRE_SERVICE.initEntryFold("1", "mrecsubentry",this.getView());
                    this.getView().updateView("mrecsubentry");

                    // pageIdR is empty when no result view is registered for this flex key; in
                    // that case only this card's grid changes.
                    String pageIdR = MOTIONPRE_SERVICE.getDemRecPageId(pageCache, "cache_decrecr_child_view", flexKey, "r");
                    if (HRStringUtils.isNotEmpty(pageIdR)) {
                        IFormView resView = this.getView().getParentView().getView(pageIdR);
                        AbstractFormDataModel meetModel = (AbstractFormDataModel) resView.getModel();
                        meetModel.batchCreateNewEntryRow("rrecsubentry", tableValueSetterR);
                        meetModel.endInit();
                        MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(resView, "rrecsubentry", "risprocess", false);
                        MOTIONPRE_SERVICE.initEntryFold("1", "rrecsubentry",resView);
                        resView.updateView("rrecsubentry");
                        this.getView().sendFormAction(resView);
                    }
                }
            }
        } else if ("closecallback_outperbox".equals(closedCallBackEvent.getActionId())) {
            if (!HRObjectUtils.isEmpty(returnData)) {
                // An external addition always counts as one person in the limit check.
                Boolean more = MOTIONPRE_SERVICE.checkPerNum(1, "mrecsubentry", "mmotiontypemode", this.getView());
                if (!more) {
                    return;
                }
                AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
                model.beginInit();
                TableValueSetter tableValueSetterM = new TableValueSetter(new String[0]);
                tableValueSetterM.addField("mappremperson", new Object[0]);

                final TableValueSetter tableValueSetterR = new TableValueSetter(new String[0]);
                tableValueSetterR.addField("rappremperson", new Object[0]);

                // The external path adds one row and runs no certificate check. It sets no process
                // flag, and it does not rerun the visibility check afterwards.
                tableValueSetterM.addRow(new Object[]{returnData});
                IPageCache pageCache = this.getView().getParentView().getPageCache();
                String cache = pageCache.get("cache_decrecm_child_view");
                Map<String, String> cacheMap = (Map) SerializationUtils.fromJsonString(cache, Map.class);
                String flexKey = cacheMap.get(this.getView().getPageId());
                String pageIdR = MOTIONPRE_SERVICE.getDemRecPageId(pageCache, "cache_decrecr_child_view", flexKey, "r");
                final List<String> appRemPerIdList = MOTIONPRE_SERVICE.getAppRemPerIdList(pageIdR, "rrecsubentry", "rappremperson", this.getView());

                // The same string comparison as the internal path keeps a person who is already in
                // the result grid from being added there twice.
                if (!appRemPerIdList.contains(String.valueOf(returnData))) {
                    tableValueSetterR.addRow(new Object[]{returnData});
                }
                model.batchCreateNewEntryRow("mrecsubentry", tableValueSetterM);
                model.endInit();
                MOTIONPRE_SERVICE.initEntryFold("1", "mrecsubentry",this.getView());
                this.getView().updateView("mrecsubentry");

                if (HRStringUtils.isNotEmpty(pageIdR)) {
                    IFormView meetView = this.getView().getParentView().getView(pageIdR);
                    AbstractFormDataModel meetModel = (AbstractFormDataModel) meetView.getModel();
                    meetModel.batchCreateNewEntryRow("rrecsubentry", tableValueSetterR);
                    meetModel.endInit();
                    MOTIONPRE_SERVICE.initEntryFold("1", "rrecsubentry",meetView);
                    meetView.updateView("rrecsubentry");
                    this.getView().sendFormAction(meetView);
                }
            }

        }

    }

    @ExcludeGeneratedReport
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // Only edits to meetingrecnum recompute the ratio; the first change entry's row index
        // picks the edited row.
        if (HRStringUtils.equals(name, "meetingrecnum")) {
            ChangeData[] changeSet = args.getChangeSet();
            ChangeData changeData = changeSet[0];
            int changeRowIndex = changeData.getRowIndex();
            DynamicObject perEntry = (DynamicObject) this.getModel().getDataEntity(true).getDynamicObjectCollection("mrecsubentry").get(changeRowIndex);
            // Without a participant count on the parent, the ratio is left as it is.
            if (this.getView().getParentView().getModel().getDataEntity().get("meetingpernum") == null) {
                return;
            }
            // Cases: a cleared vote count clears meetingrecper; zero participants or zero votes
            // give 0 without dividing; votes above participants are rejected; any other count
            // gives votes divided by participants.
            if (perEntry.get("meetingrecnum") == null) {
                perEntry.set("meetingrecper", null);
                this.getView().updateView("mrecsubentry");
                this.getView().sendFormAction(this.getView());
            } else {
                // Checking for zero participants first avoids dividing by zero below.
                if(this.getView().getParentView().getModel().getDataEntity().getInt("meetingpernum")==0) {
                    perEntry.set("meetingrecper", 0);
                    this.getView().updateView("mrecsubentry");
                    this.getView().sendFormAction(this.getView());
                }else{
                    if(perEntry.getInt("meetingrecnum")==0) {
                        perEntry.set("meetingrecper", 0);
                        this.getView().updateView("mrecsubentry");
                        this.getView().sendFormAction(this.getView());
                    }else{
                        int meetNum = perEntry.getInt("meetingrecnum");
                        int meetPerNUm = this.getView().getParentView().getModel().getDataEntity().getInt("meetingpernum");
                        if(meetNum>meetPerNUm){
                            this.getView().showErrorNotification(ResManager.loadKDString("参会人数需大于等于会议推荐得票数。", "DemRecPreFormPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
                            // A rejected vote count is cleared on its row, and the rejection time
                            // is recorded in the parent cache.
                            this.getView().getModel().setValue("meetingrecnum",null,changeRowIndex);
                            setErrorTime();
                        }else{
                            // Rounded half-up to three decimals; for example, 7 votes with 9
                            // participants is 0.7777…, which becomes 0.778, and 9 of 9 gives
                            // 1.000.
                            BigDecimal meetingRecPer = new BigDecimal(meetNum).divide(new BigDecimal(this.getView().getParentView().getModel().getDataEntity().getInt("meetingpernum")),3,RoundingMode.HALF_UP);
                            perEntry.set("meetingrecper", meetingRecPer);
                            this.getView().updateView("mrecsubentry");
                            this.getView().sendFormAction(this.getView());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        if (HRStringUtils.equals(key, "deleteentry")) {

            // After a deletion, process visibility and fold state are refreshed the same way as
            // after an addition.
            MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(this.getView(), "mrecsubentry", "misprocess", false);
            MOTIONPRE_SERVICE.initEntryFold("1", "mrecsubentry",this.getView());

        }else if (HRStringUtils.equals(key, "misprocess")) {
            // The process shown is the one for the grid's current row.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("mrecsubentry");
            DynamicObject dynamicObject = this.getModel().getDataEntity(true).getDynamicObjectCollection("mrecsubentry").get(entryCurrentRowIndex);
            // The employee id is read through the appointment person so that it matches the
            // employee-id keys stored under processData when the candidates were added.
            Long employeeId = dynamicObject.getLong("mappremperson.employee.id");
            String caheOrQuery = MOTIONPRE_SERVICE.getProcessByPageCaheOrQuery(this.getView().getParentView(), "processData", employeeId, "soecadm_demrecpre");
            // The processing tip opens as a modal form only when process text is found; otherwise
            // nothing is shown.
            if (HRStringUtils.isNotEmpty(caheOrQuery)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("soecadm_processingtip");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("processInfo",caheOrQuery);
                this.getView().showForm(parameter);
            }
        }

    }

    /**
     * Stores the current time as an epoch-millisecond string under errortime in the parent view's
     * page cache.
     */
    private void setErrorTime() {
        Date date = new Date();
        this.getView().getParentView().getPageCache().put("errortime",String.valueOf(date.getTime()));
    }
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = (EntryGrid)this.getControl("mrecsubentry");
        //无进程的行隐藏并锁定“进程”操作
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn && "operationprocess".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())) {
                // For an operation column the format value is its list of items; only the
                // misprocess item is changed, and only on rows whose misprocess flag is false.
                List<OperationColItem> operationColItems = (List)pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("misprocess".equalsIgnoreCase(operationColItem.getOperationKey()) && !pkEvent.getRowData().getBoolean("misprocess")) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }
            }
        });

    }
}
