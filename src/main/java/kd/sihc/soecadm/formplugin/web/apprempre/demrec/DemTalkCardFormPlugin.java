/*
 * Backs a talk-recommendation card that runs as a child view inside a parent form, keeping its own
 * "trecsubentry" people entry in step with a sibling "all recommended" view's "rrecsubentry".
 * People come in by two routes: the internal picker returns employee rows, and the external form
 * returns one ready person id. The matching close callbacks write the new rows here and mirror the
 * rows not yet present into the sibling view, whose page id is resolved through the parent page
 * cache. Edits to the talker count or the vote count recompute the recommendation rate on that
 * row. Delete and process-icon operations are routed through the service helpers and the parent
 * cache key "processData".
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
import kd.bos.entity.datamodel.ListSelectedRow;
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

/**
 * 谈话推荐卡片
 */
public class DemTalkCardFormPlugin extends AbstractFormPlugin implements DemRecPreConstants {

    /**
     * 员工服务
     */
    private static final HRBaseServiceHelper EMPLOYEE = new HRBaseServiceHelper("hrpi_employee");

    /**
     * 任免拟任人员
     */
    private static final AppRemPersonExternalService appRemPersonExternalService =
            ServiceFactory.getService(AppRemPersonExternalService.class);

    /**
     * MotionPreService
     */
    private static final MotionPreService MOTIONPRE_SERVICE = (MotionPreService) ServiceFactory
            .getService(MotionPreService.class);

    /**
     * DemRecPreService
     */
    private static final DemRecPreService DEMRECPRESERVICE = (DemRecPreService) ServiceFactory
            .getService(DemRecPreService.class);

    /**
     * OrgProcessHandleDomainService
     */
    private static final OrgProcessHandleDomainService ORGPROCESS_HANDLEDOMAIN_SERVICE = (OrgProcessHandleDomainService) kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(OrgProcessHandleDomainService.class);


    /**
     * Registers the four button keys handled in click; a key left out here never reaches click.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("btnaddin", "btnaddout", "btn_down", "btn_up");
    }


    /**
     * Runs before the initial data is bound, so the process icon column and row folding fit the
     * loaded rows; later refreshes call the same helpers with false and "1".
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 1-展示是否有进程图标
        MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(getView(), "trecsubentry", "tisprocess", true);
        // 2-初始化分录行折叠
        MOTIONPRE_SERVICE.initEntryFold("0", "trecsubentry", this.getView());
    }



    /**
     * Dispatches on the clicked control key; the two add buttons open pickers whose results come
     * back through closedCallBack under the action ids set here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Both add routes act only when a parent view exists, because their callbacks read and
        // write the parent's page cache and sibling views.
        IFormView parentView = this.getView().getParentView();
        if ("btnaddin".equals(key)) {
            if (null != parentView) {
                // 弹出内部人选弹出框
                MOTIONPRE_SERVICE.showDemInPerBox(new CloseCallBack(this, "closecallback_inperbox"), "1", this.getView());
            }
        } else if ("btnaddout".equals(key)) {
            if (null != parentView) {
                // 增加任免人员基本信息资源的修改权限校验start
                boolean hasPerm =
                        PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm",
                                "soecs_appremperson", "4715a0df000000ac");
                // The external route first checks, for the current user in app "soecadm", the
                // given permission item on "soecs_appremperson"; without it an error notification
                // is shown and no form opens.
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“任免人员”的“修改”权限，请联系管理员。",
                            "AddExTerPerFormPlugin_1", "sihc-soecadm-formplugin"));
                    return;
                }
                // 增加任免人员基本信息资源的修改权限校验end
                // 弹出外部人选弹出框
                MOTIONPRE_SERVICE
                        .showOutPerBox("soecadm_addexterper", new CloseCallBack(this, "closecallback_outperbox"), this.getView());
            }
        } else if ("btn_down".equals(key)) {
            // The down and up buttons swap with each other and show or hide the "perenrtyflex"
            // panel, so after either click one of the two buttons is visible.
            this.getView().setVisible(Boolean.TRUE, new String[] {"btn_up"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"btn_down"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"perenrtyflex"});
        } else if ("btn_up".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"btn_up"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"btn_down"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"perenrtyflex"});
        }
    }

    /**
     * Handles the results of the two pickers opened in click; empty return data, or any failed
     * check, leaves both entries untouched.
     */
    @Override
    @ExcludeGeneratedReport
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if ("closecallback_inperbox".equals(closedCallBackEvent.getActionId())) {
            if (!HRObjectUtils.isEmpty(returnData)) {
                String optName = ResManager.loadKDString("添加内部人选", "MotionPreFormPlugin_5", "sihc-soecadm-formplugin");
                // Checks the chosen rows against the parent's entity id; false stops before the
                // head-count check or any write.
                boolean verifyResult = MOTIONPRE_SERVICE.verifyCertByChooseData(getView(), (ListSelectedRowCollection)returnData, optName, getView().getParentView().getEntityId());
                if (!verifyResult){
                    return;
                }
                // For this picker the return data holds one selected row per chosen employee, with
                // the employee id as primary key.
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                // 校验引入人数
                Boolean more = MOTIONPRE_SERVICE.checkPerNum(selectedRows.size(), "trecsubentry", "tmotiontypemode",
                        this.getView());
                // The head-count check is given the number of selected rows; when it returns false
                // nothing is added.
                if (!more) {
                    return;
                }
                AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
                // beginInit and the endInit after batch creation bracket the row writes to this
                // card's model.
                model.beginInit();
                // One setter fills this card and the other the sibling view; each registers its
                // person column first and then receives rows.
                TableValueSetter tableValueSetterT = new TableValueSetter();
                tableValueSetterT.addField("tappremperson");
                TableValueSetter tableValueSetterR = new TableValueSetter();
                tableValueSetterR.addField("rappremperson");

                // The parent cache maps this child's page id to a flex key in JSON; that key then
                // finds the paired "r" page id under "cache_decrecr_child_view".
                IPageCache pageCache = this.getView().getParentView().getPageCache();
                String cache = pageCache.get("cache_decrect_child_view");
                Map<String, String> cacheMap = (Map)SerializationUtils.fromJsonString(cache, Map.class);
                String flexKey = cacheMap.get(getView().getPageId());
                String pageIdR = MOTIONPRE_SERVICE.getDemRecPageId(pageCache
                        , "cache_decrecr_child_view", flexKey, "r");
                // Person ids already in the sibling entry, held as strings, so a new id is
                // compared through String.valueOf.
                List<String> appRemPerIdList = MOTIONPRE_SERVICE.getAppRemPerIdList(pageIdR
                        , "rrecsubentry", "rappremperson", this.getView());

                // Collects every chosen employee id so the process lookup is one call for the
                // whole selection rather than one per row.
                List<Long> employeeIds = selectedRows.stream().map(listSelectedRow -> (Long)listSelectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
                // 查询员工存在的流程并缓存到父页面,用于进程提示
                Map<Long, Object> orgProcessWithEmployees = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessWithEmployees(employeeIds);
                // Stored in the parent cache under "processData", where afterDoOperation reads it
                // back when a process icon is clicked.
                MOTIONPRE_SERVICE.saveProcessWithPageCache(this.getView().getParentView(), "processData", orgProcessWithEmployees);
                // Each employee is loaded, turned into a person id, and added here
                // unconditionally; it goes to the sibling setter only when new there. Example:
                // picking A and B when B's person id is already listed gives two rows here and one
                // (A) in the sibling view.
                for (ListSelectedRow selectedRow : selectedRows) {
                    Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                    // 根据员工id获取任免拟任人员
                    DynamicObject dynamicObject = EMPLOYEE.loadDynamicObject(new QFilter("id", "=", primaryKeyValue));
                    // 将员工对象转化为拟任人员对象返回
                    Long appRemPerId = appRemPersonExternalService.saveOrUpdateByEmployee(dynamicObject);
                    tableValueSetterT.addRow(appRemPerId);
                    // The process map is keyed by Long employee id, hence the cast; a missing
                    // entry means no process flag.
                    boolean existProcess = orgProcessWithEmployees.get((Long) primaryKeyValue) != null;
                    tableValueSetterT.addField("tisprocess", existProcess);
                    // 引入不存在的拟任人员
                    if(!appRemPerIdList.contains(String.valueOf(appRemPerId))){
                        tableValueSetterR.addRow(appRemPerId);
                        tableValueSetterR.addField("risprocess", existProcess);
                    }
                }
                // Creates all collected rows in this card's entry in one batch.
                model.batchCreateNewEntryRow("trecsubentry", tableValueSetterT); // 当前界面设置值
                model.endInit();
                // 展示或隐藏是否有进程图标
                MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(getView(), "trecsubentry", "tisprocess", false);
                MOTIONPRE_SERVICE.initEntryFold("1", "trecsubentry", getView());
                this.getView().updateView("trecsubentry");

                // 更改推荐全部人员页面
                if(HRStringUtils.isNotEmpty(pageIdR)){
                    IFormView resView = this.getView().getParentView().getView(pageIdR);
                    AbstractFormDataModel meetModel = (AbstractFormDataModel)resView.getModel();
                    meetModel.batchCreateNewEntryRow("rrecsubentry", tableValueSetterR);
                    meetModel.endInit();
                    // 展示或隐藏是否有进程图标
                    MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(resView, "rrecsubentry", "risprocess", false);
                    MOTIONPRE_SERVICE.initEntryFold("1", "rrecsubentry", resView);
                    resView.updateView("rrecsubentry");
                    // The sibling is a different page from the one handling this event, so its
                    // changes are pushed to the client explicitly.
                    this.getView().sendFormAction(resView);
                }
            }
        } else if ("closecallback_outperbox".equals(closedCallBackEvent.getActionId())) {
            // The external form returns a single person id, so the head-count check is given 1 and
            // the id is used directly as the row value.
            if (!HRObjectUtils.isEmpty(returnData)) {
                // 校验引入人数
                Boolean more = MOTIONPRE_SERVICE.checkPerNum(1, "trecsubentry", "tmotiontypemode",
                        this.getView());
                if (!more) {
                    return;
                }
                AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
                model.beginInit();
                TableValueSetter tableValueSetterT = new TableValueSetter();
                tableValueSetterT.addField("tappremperson");
                TableValueSetter tableValueSetterR = new TableValueSetter();
                tableValueSetterR.addField("rappremperson");
                // 当前界面设置值
                tableValueSetterT.addRow(returnData);
                IPageCache pageCache = this.getView().getParentView().getPageCache();
                String cache = pageCache.get("cache_decrect_child_view");
                Map<String, String> cacheMap = (Map)SerializationUtils.fromJsonString(cache, Map.class);
                String flexKey = cacheMap.get(getView().getPageId());
                String pageIdR = MOTIONPRE_SERVICE.getDemRecPageId(pageCache
                        , "cache_decrecr_child_view", flexKey, "r");
                List<String> appRemPerIdList = MOTIONPRE_SERVICE.getAppRemPerIdList(pageIdR, "rrecsubentry"
                        , "rappremperson", this.getView());
                // Same duplicate rule as the internal route: the id is added to the sibling view
                // only if its string form is not already listed.
                if(!appRemPerIdList.contains(String.valueOf(returnData))){
                    tableValueSetterR.addRow(returnData);
                }
                model.batchCreateNewEntryRow("trecsubentry", tableValueSetterT);
                model.endInit();
                // 初始化分录行折叠
                MOTIONPRE_SERVICE.initEntryFold("1", "trecsubentry", this.getView());
                this.getView().updateView("trecsubentry");
                // 更改推荐全部人员页面
                if(HRStringUtils.isNotEmpty(pageIdR)){
                    IFormView meetView = this.getView().getParentView().getView(pageIdR);
                    AbstractFormDataModel meetModel = (AbstractFormDataModel) meetView.getModel();
                    meetModel.batchCreateNewEntryRow("rrecsubentry", tableValueSetterR);
                    meetModel.endInit();
                    // Mirrors the new row into the sibling view and pushes that page to the
                    // client.
                    MOTIONPRE_SERVICE.initEntryFold("1", "rrecsubentry", meetView);
                    meetView.updateView("rrecsubentry");
                    this.getView().sendFormAction(meetView);
                }
            }
        }
    }


    /**
     * Before "deleteentry" runs, removes the selected person through DemRecPreService, passing the
     * recommendation type from the parent and this card's cache key.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        if (HRStringUtils.equals(key, "deleteentry")) {
            EntryGrid entryGrid = this.getView().getControl("trecsubentry");
            // With no selected rows nothing is passed on.
            int[] selectRows = entryGrid.getSelectRows();
            // 删除选中的拟任人员
            if(selectRows.length > 0){
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("trecsubentry");
                // Only the first selected row is used; with rows 2 and 5 selected, only row 2's
                // person is passed to the delete call.
                DynamicObject dynamicObject = dynamicObjectCollection.get(selectRows[0]);
                String demRecType = DEMRECPRESERVICE.getDemRecType(this.getView().getParentView());
                Long appremPersonId = dynamicObject.getLong("tappremperson.id");
                DEMRECPRESERVICE.deleteDemRecPerson(this.getView(), appremPersonId, demRecType
                        , "cache_decrect_child_view");
            }
        }
    }


    /**
     * Recomputes "talkrecper" on the changed row when either "talkpernum" or "talkrecnum" changes;
     * votes may not exceed talkers.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change entry is read; its row index addresses the "trecsubentry" row
        // being edited.
        ChangeData changeData = changeSet[0];
        int changeRowIndex = changeData.getRowIndex();
        if(HRStringUtils.equals(name, "talkpernum")){
            DynamicObject perEntry = (DynamicObject) this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("trecsubentry").get(changeRowIndex);
            // 如果是清空则推荐率置空
            if(perEntry.getInt("talkpernum") == 0){
                perEntry.set("talkrecper", null);
                this.getView().updateView("trecsubentry");
                // Sends this view's own pending updates to the client after the entry change.
                this.getView().sendFormAction(this.getView());
                return;
            }
            // Without a vote count the existing rate is left as it is.
            if(perEntry.get("talkrecnum") == null){
                return;
            }
            int talkPerNum = perEntry.getInt("talkpernum");
            int talkRecNum = perEntry.getInt("talkrecnum");
            // Example: 5 talkers with 6 votes is rejected; the talker count is cleared, an error
            // notification is shown and the error time is stamped.
            if(talkRecNum > talkPerNum){
                // 出现异常
                this.getView().showErrorNotification(ResManager.loadKDString("谈话人数需大于等于谈话推荐得票数。",
                        "DemRecPreFormPlugin_2", "sihc-soecadm-formplugin"));
                // 清空值
                this.getView().getModel().setValue("talkpernum", null, changeRowIndex);
                // Stamps the parent cache with the time of this validation error.
                setErrorTime();
                return;
            }
            if(perEntry.getInt("talkpernum") == 0){
                perEntry.set("talkrecper", 0);
                this.getView().updateView("trecsubentry");
                this.getView().sendFormAction(this.getView());
                return;
            }
            // Rate = votes ÷ talkers, rounded half-up to three decimals. For example, 2 votes out
            // of 3 talkers gives 0.667, and 1 out of 8 gives 0.125. This line is reached only with
            // a vote count that is not above a non-zero talker count.
            BigDecimal talkRecPer = new BigDecimal(talkRecNum).divide(new BigDecimal(talkPerNum), 3, RoundingMode.HALF_UP);
            perEntry.set("talkrecper", talkRecPer);
            this.getView().updateView("trecsubentry");
            this.getView().sendFormAction(this.getView());
        }else if(HRStringUtils.equals(name, "talkrecnum")){
            DynamicObject perEntry = (DynamicObject) this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("trecsubentry").get(changeRowIndex);
            // 如果是清空则推荐率置空
            if(perEntry.get("talkrecnum") == null){
                perEntry.set("talkrecper", null);
                this.getView().updateView("trecsubentry");
                this.getView().sendFormAction(this.getView());
                return;
            }
            // A missing or zero talker count leaves the rate as it is and keeps the division below
            // from dividing by zero.
            if(perEntry.get("talkpernum") == null  || perEntry.getInt("talkpernum") == 0){
                return;
            }
            // Zero votes set the rate to 0 directly; for example, 0 of 5 gives 0, not an empty
            // rate.
            if(perEntry.getInt("talkrecnum") == 0){
                perEntry.set("talkrecper", 0);
                this.getView().updateView("trecsubentry");
                this.getView().sendFormAction(this.getView());
                return;
            }
            int talkPerNum = perEntry.getInt("talkpernum");
            int talkRecNum = perEntry.getInt("talkrecnum");
            // Example: 4 talkers with 7 votes clears the vote count instead of the talker count
            // and stamps the error time.
            if(talkRecNum > talkPerNum){
                // 出现异常
                this.getView().showErrorNotification(ResManager.loadKDString("谈话人数需大于等于谈话推荐得票数。",
                        "DemRecPreFormPlugin_2", "sihc-soecadm-formplugin"));
                // 清空值
                this.getView().getModel().setValue("talkrecnum", null, changeRowIndex);
                setErrorTime();
                return;
            }
            // Example: 3 votes out of 4 talkers gives 0.750 at scale 3 with half-up rounding.
            BigDecimal talkRecPer = new BigDecimal(talkRecNum).divide(new BigDecimal(talkPerNum), 3, RoundingMode.HALF_UP);
            perEntry.set("talkrecper", talkRecPer);
            this.getView().updateView("trecsubentry");
            this.getView().sendFormAction(this.getView());
        }
    }

    /**
     * 设置报错时间
     */
    private void setErrorTime(){
        // Writes the current time in epoch milliseconds, as a string, under "errortime" in the
        // parent page cache, replacing any earlier value.
        Date date = new Date();
        this.getView().getParentView().getPageCache().put("errortime", String.valueOf(date.getTime()));
    }

    /**
     * After "deleteentry", refreshes the process icons and folding for the remaining rows; after
     * the "tisprocess" operation, opens the process tip for the current row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if (HRStringUtils.equals(key, "deleteentry")) {
            // 展示或隐藏是否有进程图标
            MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(getView(), "trecsubentry", "tisprocess", false);
            MOTIONPRE_SERVICE.initEntryFold("1", "trecsubentry", getView());
        } else if(HRStringUtils.equals(key, "tisprocess")){
            // Reads the entry's current row and follows its person reference to the employee id
            // used as the process key.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("trecsubentry");
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("trecsubentry").get(entryCurrentRowIndex);
            Long employeeId = dynamicObject.getLong("tappremperson.employee.id");
            // 从父页面缓存或查询获取员工的流程信息
            String caheOrQuery = MOTIONPRE_SERVICE.getProcessByPageCaheOrQuery(this.getView().getParentView(), "processData", employeeId
                    , "soecadm_demrecpre");
            if(HRStringUtils.isNotEmpty(caheOrQuery)){
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("soecadm_processingtip");
                // The tip form opens modally, carrying the process text as the custom parameter
                // "processInfo".
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("processInfo", caheOrQuery);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * Adds a package-data listener on the entry grid that acts on the "operationprocess" operation
     * column.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("trecsubentry");
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn) {
                if ("operationprocess".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())) {
                    List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
                    for(OperationColItem operationColItem : operationColItems){
                        // The "tisprocess" item is hidden and locked on rows whose "tisprocess"
                        // flag is false, so only flagged rows offer the clickable process icon
                        // that afterDoOperation handles.
                        if("tisprocess".equalsIgnoreCase(operationColItem.getOperationKey())
                                && !pkEvent.getRowData().getBoolean("tisprocess")){
                            operationColItem.setVisible(false);
                            operationColItem.setLocked(true);
                        }
                    }
                }
            }
        });
    }

}
