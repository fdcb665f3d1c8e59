/*
 * Runs a card subpage, inside a parent pre-appointment form, that holds the appointee entry grid
 * "mpsubentry" and the appointing unit of one project. Clicks open pickers for internal people,
 * external people and administrative orgs, and closedCallBack turns each picker result into entry
 * rows or field values. It then copies the same data into a sibling meeting subpage, whose page id
 * it finds through the parent page cache: "cache_child_view" maps this page id to a flex key, and
 * MotionPreService.getMPageId resolves that key. Process-handling data fetched while adding
 * internal people is kept in the parent page cache under "processData", and the "isprocess" row
 * operation reads it back.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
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
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.process.OrgProcessHandleDomainService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;
import kd.sihc.soecadm.common.enums.appremreg.MotionTypeEnum;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

/**
 * @description: 干部任前事项-项目维度-任免对象卡片插件
 */
public class MotionPJCardFormPlugin extends AbstractFormPlugin implements MotionPreConstants {

    private static final Log LOG = LogFactory.getLog(MotionPJCardFormPlugin.class);
    /**
     * Helper for "hrpi_employee"; the internal-person callback loads one employee record per
     * selected primary key through it.
     */
    private static final HRBaseServiceHelper EMPLOYEE = new HRBaseServiceHelper("hrpi_employee");
    /**
     * Helper for "haos_adminorghr"; the admin-org callback reads the chosen org's company through
     * it.
     */
    private static final HRBaseServiceHelper SERVICE_ADMINORGHR = new HRBaseServiceHelper("haos_adminorghr");
    /**
     * Turns a loaded employee record into an appointee record and returns that appointee's id,
     * which becomes the "appremperson" value of a new row.
     */
    private static final AppRemPersonExternalService appRemPersonExternalService = ServiceFactory.getService(AppRemPersonExternalService.class);
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);
    /**
     * Taken from the soecadm ServiceFactory rather than the soebs one used just above, so the
     * result is cast to the service type.
     */
    private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE = (MotionPreQueryService) kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(MotionPreQueryService.class);
    private static final OrgProcessHandleDomainService ORGPROCESS_HANDLEDOMAIN_SERVICE = (OrgProcessHandleDomainService) kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(OrgProcessHandleDomainService.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every key listed here is dispatched in click(); a button missing from this list never
        // reaches click().
        this.addClickListeners(new String[]{"btnaddin", "btnaddout", "deletepj", "addadminorg", "btn_up", "btn_down"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Binding calls pass the flag "0" to setPosInfo and initEntryFold, while the refreshes
        // after adding or deleting rows pass "1".
        MOTIONPRE_SERVICE.setPosInfo("0", getView());
        //按进程处理情况设置显隐
        MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(getView(),"mpsubentry","isprocess", true);
        MOTIONPRE_SERVICE.initEntryFold("0","mpsubentry",getView());

    }

    @Override
    public void initialize() {
        super.initialize();

        EntryGrid entryGrid = this.getControl("mpsubentry");
        // Status is read once here and captured by the listener below, so every later cell render
        // checks the status the page was opened with.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // The listener runs as grid cells are packaged for the client, so the operation-column
        // items can be hidden per row before display.
        entryGrid.addPackageDataListener((pkEvent) -> {
            if (pkEvent.getSource() instanceof OperationColumn && "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
                for(OperationColItem operationColItem : operationColItems) {
                // The row delete action is hidden and locked only when the page is in VIEW status;
                // in other statuses it stays as configured.
                if ("deleteentry".equalsIgnoreCase(operationColItem.getOperationKey()) && OperationStatus.VIEW.equals(operationStatus)){
                    operationColItem.setVisible(false);
                    operationColItem.setLocked(true);
                }
                }

            }


            if (pkEvent.getSource() instanceof OperationColumn && "operationprocess".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
                for(OperationColItem operationColItem : operationColItems) {
                    // The process link stays visible only on rows whose "isprocess" flag is true,
                    // which closedCallBack sets from the process lookup.
                    if ("isprocess".equalsIgnoreCase(operationColItem.getOperationKey()) && !pkEvent.getRowData().getBoolean("isprocess")) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }

            }

        });



    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Only "pjbatchfill" is intercepted; the event args are passed on to MotionPreService,
        // which opens the batch-fill page, and every other operation goes through untouched.
        if (HRStringUtils.equals(key, "pjbatchfill")) {
            MOTIONPRE_SERVICE.openBatchFillPage(this.getView(), args, key);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Adding people needs the parent view, because closedCallBack later reads the parent model
        // and page cache without a null check.
        IFormView parentView = this.getView().getParentView();
        if ("btnaddin".equals(key)) {
            if (parentView != null) {
                MOTIONPRE_SERVICE.showInPerBox(new CloseCallBack(this, "closecallback_inperbox"), "0", getView());
            }
        } else if ("btnaddout".equals(key)) {
            if (parentView != null) {
                // 权限判断
                boolean hasP = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm", "soecs_appremperson", "4715a0df000000ac");
                // Without the permission an error is shown and the external-person picker is never
                // opened, so no callback follows.
                if (!hasP) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“任免人员”的“修改”权限，请联系管理员。", "AddExTerPerFormPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                    return;
                }
                MOTIONPRE_SERVICE.showOutPerBox("soecadm_addexterper", new CloseCallBack(this, "closecallback_outperbox"), getView());
            }
        } else if ("deletepj".equals(key)) {
            // Deleting the whole card is left to MotionPreService, which is given this view.
            MOTIONPRE_SERVICE.deleteCard(this.getView());
        } else if ("addadminorg".equals(key)) {
            openAdminOrgHrF7();
        } else if ("btn_down".equals(key)) {
            // btn_down and btn_up work as an expand/collapse pair: each click shows the other
            // button and shows or hides "perenrtyflex", so only one of them is visible at a time.
            this.getView().setVisible(Boolean.TRUE, new String[]{"btn_up"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_down"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"perenrtyflex"});
        } else if ("btn_up".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_up"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"btn_down"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"perenrtyflex"});
        }
    }

    /**
     * 打开任免单位
     */
    private void openAdminOrgHrF7() {
        // The admin-org list is opened as a single-select list, which matches the callback reading
        // only the first returned row.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("haos_adminorghr",false);

        showListForm.setFormId("haos_orgtreelistf7");
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        showListForm.setCloseCallBack(new CloseCallBack(this, "closecallback_adminorghr"));
        Object motionType = getView().getModel().getValue("motiontypemode");
        // For the STPOSITION motion type, the allowed orgs are those linked to the selected
        // position that the user is also authorized for. For example, position orgs {1,2,3} and
        // authorized orgs [2,3,4] give the filter [2,3].
        if (MotionTypeEnum.MOTION_TYPE_STPOSITION.getKey().equals(motionType)) {
            DynamicObject stPosition = (DynamicObject) getView().getModel().getValue("stposition");
            Set<Long> idList = MOTIONPRE_QUERY_SERVICE.queryAdminOrgBySPId(stPosition.getLong("id"));
            // If the position has no linked orgs, no filter is set and the list opens without the
            // "bizQFilterKey" restriction.
            if (idList.size() > 0) {
                List<Long> listAdminOrg = AuthorityDomainService.getUserAdminOrg(RequestContext.get().getCurrUserId(), "soecadm", "soecadm_motionpre", "47150e89000000ac");
                List<Long> collect = listAdminOrg.stream().filter(idList::contains).collect(Collectors.toList());
                QFilter qFilter = new QFilter("adminorg.id", "in", collect);
                // The filter goes to the list page in serialized form under the custom parameter
                // "bizQFilterKey".
                showListForm.getCustomParams().put("bizQFilterKey", qFilter.toSerializedString());
            }
        }else {//其他
            // For every other motion type, the list is limited only to the orgs the user is
            // authorized for.
            List<Long> list = AuthorityDomainService.getUserAdminOrg(RequestContext.get().getCurrUserId(), "soecadm", "soecadm_motionpre", "47150e89000000ac");
            QFilter qFilter = new QFilter("adminorg.id", "in", list);
            showListForm.getCustomParams().put("bizQFilterKey", qFilter.toSerializedString());
        }
        this.getView().showForm(showListForm);
        // After the picker is shown, this page's own show parameter records "adminorg" as the
        // calling property, and cacheFormShowParameter saves that change to the cache.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.setCustomParam("custom_parent_f7_prop", "adminorg");
        this.getView().cacheFormShowParameter();
    }

    @Override
    @ExcludeGeneratedReport
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Read before any branch, so every callback needs a parent whose model has "ismotionmeet".
        // It controls whether added people are copied to the meeting page, but the admin-org
        // branch copies without checking it.
        boolean isMotionMeet = (boolean) getView().getParentView().getModel().getValue("ismotionmeet");
        //内部任选回调
        if ("closecallback_inperbox".equals(closedCallBackEvent.getActionId())) {
            if (HRObjectUtils.isEmpty(returnData)) {
                return;
            }
            //判断证书完整性是否验证通过
            String optName = ResManager.loadKDString("添加内部人选", "MotionPreFormPlugin_5",
                    "sihc-soecadm-formplugin", new Object[0]);
            // If the certificate check on the chosen rows fails, the callback stops before any row
            // is created.
            boolean verifyResult = MOTIONPRE_SERVICE.verifyCertByChooseData(getView(), (ListSelectedRowCollection) returnData, optName, getView().getParentView().getEntityId());
            if (!verifyResult) {
                return;
            }
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // 校验达成本次选择人员 不能超过批量任免上限
            Boolean more = MOTIONPRE_SERVICE.checkPerNum(selectedRows.size(),"mpsubentry","motiontypemode",getView());
            if (!more) {return;}
            AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
            // beginInit here and endInit after the batch creation wrap the row creation on this
            // card's model.
            model.beginInit();
            // Two setters are built side by side: one for this card's grid and one for the meeting
            // grid, which only receives people it does not already hold.
            TableValueSetter tableValueSetter = new TableValueSetter();
            tableValueSetter.addField("appremperson");
            // 研究审议会
            TableValueSetter tableValueSetterM = new TableValueSetter();
            tableValueSetterM.addField("mappremperson");
            //拿到 "cache_meet_child_view" 研究审议会子页面id
            IPageCache pageCache = getView().getParentView().getPageCache();
            String cache = pageCache.get("cache_child_view");
            // "cache_child_view" is a JSON map from child page id to flex key, and the flex key
            // locates the matching meeting page id.
            Map<String, String> cacheMap =  SerializationUtils.fromJsonString(cache, Map.class);
            String flexKey = cacheMap.get(getView().getPageId());
            // 研究审议会 页面id
            String pageIdM =  MOTIONPRE_SERVICE.getMPageId(pageCache, "cache_meet_child_view", flexKey);
            // 校验 研究审议会 table 重复的人
            List<String> appRemPerIdList = MOTIONPRE_SERVICE.getAppRemPerIdList(pageIdM, "mmeetpsubentry","mappremperson",getView());
            // 获取进程处理
            List<Long> employeeIds = selectedRows.stream().map(listSelectedRow -> (Long) listSelectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
            // The result is keyed by employee id, and a non-null value means that employee has
            // process handling; the loop below reads it that way.
            Map<Long, Object> orgProcessWithEmployees = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessWithEmployees(employeeIds);

            //暂存到父页面的pagecache
            MOTIONPRE_SERVICE.saveProcessWithPageCache(getView().getParentView(), "processData", orgProcessWithEmployees);
            for (ListSelectedRow selectedRow : selectedRows) {
                Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                // Each selected employee is loaded and saved or updated as an appointee, so the
                // card row stores the appointee id and not the employee id.
                DynamicObject dynamicObject = EMPLOYEE.loadDynamicObject(new QFilter("id", "=", primaryKeyValue));
                Long appRemPerId = appRemPersonExternalService.saveOrUpdateByEmployee(dynamicObject);
                tableValueSetter.addRow(new Object[]{appRemPerId});
                //是否进程处理
                boolean existProcess = orgProcessWithEmployees.get((Long) primaryKeyValue) != null;
                tableValueSetter.addField("isprocess",new Object[]{existProcess});
                // Duplicates are checked only against rows already in the meeting grid. For
                // example, if the meeting grid holds "101" and the selection maps to 101 and 102,
                // the card gets both rows and the meeting grid gets only 102.
                if(!appRemPerIdList.contains(String.valueOf(appRemPerId))) {
                    tableValueSetterM.addRow(new Object[]{appRemPerId});
                    tableValueSetterM.addField("misprocess", new Object[]{existProcess});
                }
            }
            // 已选内部人员
            model.batchCreateNewEntryRow("mpsubentry", tableValueSetter);
            model.endInit();
            //按进程处理情况设置显隐
            MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(getView(),"mpsubentry","isprocess", false);
            //任免对象设置收起展开
            MOTIONPRE_SERVICE.initEntryFold("1","mpsubentry",getView());
            this.getView().updateView("mpsubentry");

            // 判断 pageId 有值且需上会
            if (HRStringUtils.isNotEmpty(pageIdM) && isMotionMeet) {
                IFormView meetView = getView().getParentView().getView(pageIdM);
                AbstractFormDataModel meetModel = (AbstractFormDataModel) meetView.getModel();
                meetModel.batchCreateNewEntryRow("mmeetpsubentry", tableValueSetterM);
                meetModel.endInit();
                //按进程处理情况设置显隐
                MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(meetView,"mmeetpsubentry","misprocess", false);
                MOTIONPRE_SERVICE.initEntryFold("1","mmeetpsubentry",meetView);
                meetView.updateView("mmeetpsubentry");

                // The meeting view's changes are sent back to the client as part of this request,
                // since that view is not the one handling the callback.
                this.getView().sendFormAction(meetView);
            }
        }
        //外部任选回调
        else if ("closecallback_outperbox".equals(closedCallBackEvent.getActionId())) {
            if (!HRObjectUtils.isEmpty(returnData)) {
                // 校验达成本次选择人员 不能超过批量任免上限
                Boolean more = MOTIONPRE_SERVICE.checkPerNum(1,"mpsubentry","motiontypemode",getView());
                if (!more) {return;}

                AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
                model.beginInit();
                TableValueSetter tableValueSetter = new TableValueSetter();
                tableValueSetter.addField("appremperson");
                // The picker's return value is used as the appointee id itself. No "isprocess"
                // value is set for this row, so its process link stays hidden.
                tableValueSetter.addRow(new Object[]{returnData});
                model.batchCreateNewEntryRow("mpsubentry", tableValueSetter);
                model.endInit();

                //任免对象设置收起展开
                MOTIONPRE_SERVICE.initEntryFold("1","mpsubentry",getView());
                this.getView().updateView("mpsubentry");

                //拿到 "cache_meet_child_view" 研究审议会子页面id
                IPageCache pageCache = getView().getParentView().getPageCache();
                String cache = pageCache.get("cache_child_view");
                Map<String, String> cacheMap =  SerializationUtils.fromJsonString(cache, Map.class);
                String flexKey = cacheMap.get(getView().getPageId());
                String pageIdM =  MOTIONPRE_SERVICE.getMPageId(pageCache, "cache_meet_child_view", flexKey);
                if (HRStringUtils.isNotEmpty(pageIdM) && isMotionMeet) {
                    IFormView meetView = getView().getParentView().getView(pageIdM);

                    // 校验 研究审议会 table 重复的人
                    List<String> appRemPerIdList = MOTIONPRE_SERVICE.getAppRemPerIdList(pageIdM, "mmeetpsubentry","mappremperson",getView());
                    // The same string comparison as the internal path keeps an external person
                    // from being added twice to the meeting grid.
                    if (!appRemPerIdList.contains(String.valueOf(returnData))) {

                        TableValueSetter tableValueSetterM = new TableValueSetter();
                        tableValueSetterM.addField("mappremperson");
                        tableValueSetterM.addRow(new Object[]{returnData});
                        AbstractFormDataModel meetModel = (AbstractFormDataModel) meetView.getModel();
                        meetModel.batchCreateNewEntryRow("mmeetpsubentry", tableValueSetterM);
                        meetModel.endInit();
                        //任免对象设置收起展开
                        MOTIONPRE_SERVICE.initEntryFold("1","mmeetpsubentry",meetView);
                        meetView.updateView("mmeetpsubentry");

                        this.getView().sendFormAction(meetView);
                    }
                }
            }
        }

        // 任免单位回调
        else if ("closecallback_adminorghr".equals(closedCallBackEvent.getActionId())) {
            if (HRObjectUtils.isEmpty(returnData)) {
                return;
            }
            // Only the first returned row is used.
            ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
            //选择任免单位时，默认带出主体
            this.getView().getModel().setValue("adminorg", listSelectedRow.getPrimaryKeyValue());

            QFilter qFilter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
            // The org record is loaded only to copy its company; if nothing is found, company
            // stays unchanged.
            DynamicObject adminOrgHr = SERVICE_ADMINORGHR.loadDynamicObject(qFilter.toArray());
            if(!HRObjectUtils.isEmpty(adminOrgHr)) {
                getView().getModel().setValue("company", adminOrgHr.get("company"));
            }

            // 研究审议会
            IPageCache pageCache = getView().getParentView().getPageCache();
            String cache = pageCache.get("cache_child_view");
            Map<String, String> cacheMap =  (Map) SerializationUtils.fromJsonString(cache, Map.class);
            String flexKey = cacheMap.get(getView().getPageId());
            String pageIdM =  MOTIONPRE_SERVICE.getMPageId(pageCache, "cache_meet_child_view", flexKey);
            // Unit and company are copied to the meeting page whenever it exists, whatever the
            // value of "ismotionmeet".
            if (HRStringUtils.isNotEmpty(pageIdM)) {
                IFormView meetView = getView().getParentView().getView(pageIdM);
                meetView.getModel().setValue("madminorg", listSelectedRow.getPrimaryKeyValue());
                if(!HRObjectUtils.isEmpty(adminOrgHr)) {
                    meetView.getModel().setValue("mcompany", adminOrgHr.get("company"));
                }
                this.getView().sendFormAction(meetView);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        // After a row is deleted, process visibility and fold state are worked out again from the
        // remaining rows.
        if (HRStringUtils.equals(key, "deleteentry")) {

            MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(getView(),"mpsubentry","isprocess", false);
            MOTIONPRE_SERVICE.initEntryFold("1","mpsubentry",getView());
        }else if(HRStringUtils.equals(key, "isprocess")){
            // 获取分录当前行索引
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("mpsubentry");

            LOG.info("afterDoOperation  isprocess entryCurrentRowIndex:{}",entryCurrentRowIndex);
            DynamicObject dynamicObject = this.getModel().getDataEntity(true).getDynamicObjectCollection("mpsubentry").get(entryCurrentRowIndex);
            //获取任免人员对应的员工ID
            Long employeeId =  dynamicObject.getLong("appremperson.employee.id");
            LOG.info("afterDoOperation  isprocess employeeId:{}",employeeId);
            // The process text is taken from the parent's "processData" cache or queried under
            // "soecadm_motionpre". An empty result opens no tip page.
            String caheOrQuery = MOTIONPRE_SERVICE.getProcessByPageCaheOrQuery(this.getView().getParentView(),  "processData", employeeId, "soecadm_motionpre");

            if (HRStringUtils.isNotEmpty(caheOrQuery)) {
                LOG.info("afterDoOperation  isprocess caheOrQuery:{}",caheOrQuery);
                // The process text goes to the modal "soecadm_processingtip" page as the custom
                // parameter "processInfo".
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("soecadm_processingtip");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("processInfo",caheOrQuery);
                this.getView().showForm(parameter);
            }
        }

    }

}
