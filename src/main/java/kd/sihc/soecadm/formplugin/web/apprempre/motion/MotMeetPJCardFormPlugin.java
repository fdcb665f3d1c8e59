/*
 * Drives the person entry mmeetpsubentry of a meeting appointment card that is shown inside a
 * parent view. Persons are added in two ways. The in-organization picker returns selected
 * employees, and each is converted into an appointment-person id and flagged by whether a process
 * appointment exists for it. The external-person form soecadm_addexterper returns one id directly.
 * Process data fetched when persons are added is cached in the parent view's page cache under
 * "processData", and is read again when a row's misprocess operation opens the
 * soecadm_processingtip dialog. After rows change, process item visibility and entry fold state
 * are refreshed through MotionPreService.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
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
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;

/***
 *  会议信息-任免表界面的人员插件
 *
 */
public class MotMeetPJCardFormPlugin extends AbstractFormPlugin implements MotionPreConstants {

    /**
     * Helper on hrpi_employee, used to load the full employee object for each row picked in the
     * in-organization box.
     */
    private static final HRBaseServiceHelper EMPLOYEE = new HRBaseServiceHelper("hrpi_employee");
    private static final AppRemPersonExternalService appRemPersonExternalService = ServiceFactory.getService(AppRemPersonExternalService.class);
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);
    /**
     * Comes from a different ServiceFactory class than the other two services; it supplies process
     * appointment data keyed by employee id.
     */
    private static final OrgProcessHandleDomainService ORGPROCESS_HANDLEDOMAIN_SERVICE = kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(OrgProcessHandleDomainService.class);


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only these four buttons are routed to click; other controls raise no click handling in
        // this plugin.
        this.addClickListeners("btnaddin","btnaddout","btn_down","btn_up");

    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Runs before first binding: position info with mode "1", process visibility with a true
        // flag where later refreshes pass false, then the fold state with "0" where later
        // refreshes pass "1".
        super.beforeBindData(eventObject);
        //先设置岗位信息
        MOTIONPRE_SERVICE.setPosInfo("1",this.getView());

        //检查流程任免人员是否可见
        MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(this.getView(),"mmeetpsubentry","misprocess",true);

        //初始化分录展开状态
        MOTIONPRE_SERVICE.initEntryFold("0","mmeetpsubentry",this.getView());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent événement) {
        IFormView parent_view = this.getView().getParentView();
        //关闭时把父页面缓存里面的值删除
        parent_view.getPageCache().remove("cache_meet_child_view");
        super.beforeClosed(événement);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)beforeDoOperationEventArgs.getSource();
        String key = formOperate.getOperateKey();
        // Only mpjbatchfill is intercepted, and the event args are handed to the service together
        // with the operation key.
        if(HRStringUtils.equals(key,"mpjbatchfill")){
            //批量填充打开新界面
            MOTIONPRE_SERVICE.openBatchFillPage(this.getView(),beforeDoOperationEventArgs,key);
        }
    }

    @Override
    public void initialize() {
        super.initialize();

        EntryGrid entryGrid = this.getControl("mmeetpsubentry");
        //没有流程任免的行隐藏并锁定流程操作列
        entryGrid.addPackageDataListener(pkEvent -> {
            // Runs as each cell is packaged for the client; only the operationprocess column is
            // touched, and its misprocess item is hidden and locked for rows whose misprocess flag
            // is false, so those rows offer no process link.
            if (pkEvent.getSource() instanceof OperationColumn && "operationprocess".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List)pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("misprocess".equalsIgnoreCase(operationColItem.getOperationKey()) &&
                            !pkEvent.getRowData().getBoolean("misprocess")) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        IFormView parentView = this.getView().getParentView();
        // Both add buttons do nothing when the card has no parent view, since the later callbacks
        // read the parent's entity id and page cache.
        if ("btnaddin".equals(key)) {
            //组织内人员
            if (parentView != null) {
                MOTIONPRE_SERVICE.showInPerBox(new CloseCallBack(this,"closecallback_inperbox"),"1",this.getView());
            }
        }else if("btnaddout".equals(key)){
            if(parentView != null){
                //需要校验权限
                boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm",
                        "soecs_appremperson", "4715a0df000000ac"); //外部人员修改权限
                // Missing permission stops before the external-person dialog opens, so no external
                // person can be added from here without it.
                if(!hasPerm) {
                    getView().showErrorNotification(ResManager
                            .loadKDString("无“任免人员”的“修改”权限，请联系管理员。", "AddExTerPerFormPlugin_1", "sihc-soecadm-formplugin"));
                    return;
                }
                //外部人员框
                MOTIONPRE_SERVICE.showOutPerBox("soecadm_addexterper",new CloseCallBack(this,"closecallback_outperbox"),this.getView());
            }
        }else if ("btn_down".equals(key)) {
            // btn_down expands perenrtyflex and swaps itself for btn_up; btn_up reverses both, so
            // after either click only one of the two buttons is shown.
            this.getView().setVisible(Boolean.TRUE, new String[] { "btn_up" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_down" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "perenrtyflex" });
        } else if ("btn_up".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_up" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "btn_down" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "perenrtyflex" });
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // The action id given to each CloseCallBack in click selects the branch; empty return data
        // does nothing in either branch.
        if("closecallback_inperbox".equals(closedCallBackEvent.getActionId())){
            if(!HRObjectUtils.isEmpty(returnData)){
                //校验返回的数据
                String optName = ResManager.loadKDString("添加内部人选",
                        "MotionPreFormPlugin_5",
                        "sihc-soecadm-formplugin");
                // A false verification result stops the add before any appointment-person record
                // is written or any row is created.
                boolean verifyResult = MOTIONPRE_SERVICE.verifyCertByChooseData(this.getView(),
                        (ListSelectedRowCollection)returnData,optName,this.getView().getParentView().getEntityId());
                if(!verifyResult) {
                    return;
                }

                //校验人数
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                // checkPerNum receives the number of rows about to be added and may refuse them,
                // judging against the entry and the mmotiontypemode field.
                Boolean more = MOTIONPRE_SERVICE.checkPerNum(selectedRows.size(),"mmeetpsubentry","mmotiontypemode",this.getView());
                if(!more){
                    return;
                }

                //批量设置数据
                AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
                // Rows are created between beginInit and endInit as one batch; updateView at the
                // end pushes the changed entry to the client.
                model.beginInit();
                TableValueSetter tableValueSetterM = new TableValueSetter();
                // Row values go to fields in declaration order, mappremperson then misprocess.
                tableValueSetterM.addField("mappremperson", new Object[0]);
                tableValueSetterM.addField("misprocess", new Object[0]);
                //查询所选员工的流程任免
                List<Long> employeeIds = selectedRows.stream()
                        .map(x -> (Long)x.getPrimaryKeyValue()).collect(Collectors.toList());
                // One call covers all picked employees; in the returned map, keyed by employee id,
                // a missing or null value means no process appointment.
                Map<Long, Object> orgProcessWithEmployees = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessWithEmployees(employeeIds);
                //先把流程任免缓存起来
                MOTIONPRE_SERVICE.saveProcessWithPageCache(this.getView().getParentView(),"processData",orgProcessWithEmployees);

                // One row per pick: picking two employees of whom only the first has a process
                // entry in the map adds rows (id1, true) and (id2, false).
                for(ListSelectedRow selectedRow:selectedRows){
                    Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                    //根据员工ID获取员工对象
                    DynamicObject dynamicObject = EMPLOYEE.loadDynamicObject(new QFilter("id", "=", primaryKeyValue));
                    // The entry stores the appointment-person id returned here, not the employee
                    // id itself.
                    Long appRemPerId=appRemPersonExternalService.saveOrUpdateByEmployee(dynamicObject);
                    //检查这个员工是不是在流程任免中
                    boolean eixstProcess = orgProcessWithEmployees.get((Long) primaryKeyValue) != null;
                    tableValueSetterM.addRow(appRemPerId, eixstProcess);
                }
                model.batchCreateNewEntryRow("mmeetpsubentry", tableValueSetterM);
                model.endInit();

                //再校验是不是流程任免
                MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(this.getView(),"mmeetpsubentry","misprocess",false);

                //设置分录的折叠状态
                MOTIONPRE_SERVICE.initEntryFold("1","mmeetpsubentry",this.getView());

                this.getView().updateView("mmeetpsubentry");
            }
        }else if("closecallback_outperbox".equals(closedCallBackEvent.getActionId())){
            if(!HRObjectUtils.isEmpty(returnData)){
                //校验人数
                Boolean more = MOTIONPRE_SERVICE.checkPerNum(1,"mmeetpsubentry","mmotiontypemode",this.getView());
                if(!more){
                    return;
                }
                AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
                model.beginInit();
                TableValueSetter tableValueSetterM = new TableValueSetter();
                // Only mappremperson is set here; misprocess keeps its default and process
                // visibility is not rechecked in this branch.
                tableValueSetterM.addField("mappremperson", new Object[0]);
                tableValueSetterM.addRow(returnData);
                model.batchCreateNewEntryRow("mmeetpsubentry", tableValueSetterM);
                model.endInit();
                //设置分录的折叠状态
                MOTIONPRE_SERVICE.initEntryFold("1","mmeetpsubentry",this.getView());
                this.getView().updateView("mmeetpsubentry");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        // Deleting rows refreshes process visibility and fold state the same way as adding
        // in-organization persons does.
        if(HRStringUtils.equals(key,"deleteentry")) {
            MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(this.getView(), "mmeetpsubentry", "misprocess", false);
            MOTIONPRE_SERVICE.initEntryFold("1", "mmeetpsubentry", this.getView());
        }else if(HRStringUtils.equals(key,"misprocess")){
            // The row acted on is the entry's current row; its employee id is read through the
            // appointment person's employee reference.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("mmeetpsubentry");
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getDataEntity(true).getDynamicObjectCollection("mmeetpsubentry").get(entryCurrentRowIndex);
            Long employeeId = dynamicObject.getLong("mappremperson.employee.id");
            //去查流程任免情况并且去显示弹窗
            String caheOrQuery = MOTIONPRE_SERVICE.getProcessByPageCaheOrQuery(this.getView().getParentView(),
                    "processData",employeeId,"soecadm_motionpre");
            if (HRStringUtils.isNotEmpty(caheOrQuery)) {
                // The process text is passed to the modal soecadm_processingtip form as the custom
                // parameter processInfo.
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("soecadm_processingtip");
                parameter.getOpenStyle().setShowType(ShowType.Modal);

                parameter.setCustomParam("processInfo",caheOrQuery);
                this.getView().showForm(parameter);
            }
        }
    }
}
