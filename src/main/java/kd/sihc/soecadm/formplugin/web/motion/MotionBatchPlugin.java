/*
 * Drives a batch form for several motion records opened from a parent list view. The parent passes
 * the records as Base64-serialized lists in the pendingMotionBills and notPendingMotionBills
 * custom parameters. Pending records become entry rows on load, and users can add rows through a
 * filtered picker or delete rows from the grid. After a successful save or complete, the form
 * hands its data entity and meeting attachments to the parent, points the parent's selection at
 * the entry rows, and runs the parent's batch operation. It then moves this page's attachments
 * into the motion records.
 */
package kd.sihc.soecadm.formplugin.web.motion;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.domain.motion.service.MotionDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;

/**
 * @Description 拟任免信息批量操作表单控制
 */
public class MotionBatchPlugin extends AbstractFormPlugin implements CellClickListener, TipsListener {
    /**
     * These services are obtained once per class: motionDomainService loads the records returned
     * by the add picker, and hrcsBizDataPermissionService builds that picker's permission filters.
     */
    private static final MotionDomainService motionDomainService = (MotionDomainService) ServiceFactory
            .getService(MotionDomainService.class);
    private static final HrcsBizDataPermissionService hrcsBizDataPermissionService = (HrcsBizDataPermissionService) ServiceFactory
            .getService(HrcsBizDataPermissionService.class);
    private static final Log LOG = LogFactory.getLog(MotionBatchPlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The same motiontoolbar control is registered here for item clicks and below for tips, so
        // both itemClick and beforeShowTips react to it.
        Toolbar motionButton = (Toolbar) this.getView().getControl("motiontoolbar");
        motionButton.addItemClickListener(this);
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addCellClickListener(this);
        AdvContainer advconAp = (AdvContainer) this.getView().getControl("advconap");
        advconAp.addTipsListener(this);
        Toolbar toolBar = (Toolbar) this.getView().getControl("motiontoolbar");
        toolBar.addTipsListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The parameter must be present, because the deserialized list is iterated directly. Each
        // pending record gets one new entry row filled by entryAssignment.
        String pendingMotionBillStr = (String) this.getView().getFormShowParameter().getCustomParam("pendingMotionBills");
        List<DynamicObject> pendingMotionBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(pendingMotionBillStr);
        for (DynamicObject pendingMotionBill : pendingMotionBills) {
            int newEntryRow = getModel().createNewEntryRow("entryentity");
            entryAssignment(pendingMotionBill, newEntryRow);
        }
    }

    /**
     * 把操作信息传给父界面进行提交状态操作
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // When the operation fails, the parent view is left untouched.
        if (operationResult.isSuccess()) {
            // 传给父界面操作的参数
            OperateOption operateOption = OperateOption.create();
            // These variables carry the whole batch data entity and the meeting attachments to the
            // parent operation, with the attachments sent both Base64-serialized and as a JSON
            // string.
            operateOption.setVariableValue("batchDataEntity", SerializationUtils.serializeToBase64(this.getModel().getDataEntity()));
            // 传递会议附件
            AttachmentPanel meetingAttachmentPanel = getControl("meetingattachmentpanel");
            operateOption.setVariableValue("meetingattachmentpanel", SerializationUtils.serializeToBase64(meetingAttachmentPanel.getAttachmentData()));
            operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(meetingAttachmentPanel.getAttachmentData()));
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<Long> entryMotionBillIds = entryEntity.stream()
                    .map(entry -> entry.getLong("motion"))
                    .collect(Collectors.toList());
            String notPendingMotionBillStr = (String) this.getView().getFormShowParameter().getCustomParam("notPendingMotionBills");
            List<DynamicObject> notPendingMotionBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(notPendingMotionBillStr);
            List<Long> notPendingMotionBillIds = notPendingMotionBills.stream().map(motion -> motion.getLong("id")).collect(Collectors.toList());
            // 获得list界面视图对象
            ListView parentView = (ListView) this.getView().getParentView();
            // The parent selection is replaced by the entry rows' motion ids before the operation
            // is invoked, so the invoked batch operation sees the rows currently in this form as
            // the list selection.
            parentView.getSelectedRows().clear();
            for (Long entryMotionBillId : entryMotionBillIds) {
                parentView.getSelectedRows().add(new ListSelectedRow(entryMotionBillId));
            }
            // donothing_save leads to the parent's batch_save and donothing_complete to
            // batch_complete, while any other successful operation only changes the parent
            // selection. In both mapped cases, attachments uploaded on this page are then
            // transferred to every entry's motion record under recommendattachmentpanel.
            if ("donothing_save".equals(operateKey)) {
                this.getView().getParentView().invokeOperation("batch_save", operateOption);
                SoeCadmMaintainAttachUtils.transferAttach(this.getView().getPageId(), entryMotionBillIds.stream().collect(Collectors.toSet()),
                        "soecadm_motion",
                        "recommendattachmentpanel");
            } else if ("donothing_complete".equals(operateKey)) {
                this.getView().getParentView().invokeOperation("batch_complete", operateOption);
                SoeCadmMaintainAttachUtils.transferAttach(this.getView().getPageId(), entryMotionBillIds.stream().collect(Collectors.toSet()),
                        "soecadm_motion",
                        "recommendattachmentpanel");
            }
            // The not-pending records are added back to the parent selection only after the
            // operation has been invoked, so they are selected again in the list without being
            // part of the batch.
            for (Long notPendingMotionBillId : notPendingMotionBillIds) {
                parentView.getSelectedRows().add(new ListSelectedRow(notPendingMotionBillId));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_add".equals(itemKey)) {
            // The picker filter excludes records already in the grid, offers only activitystatus
            // 0, and applies the user's admin-org and org permission filters. The admin-org filter
            // additionally admits records whose perpositionentity.adminorg is 0.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<Long> entryMotionIds = entryEntity.stream()
                    .map(entry -> entry.getLong("motion"))
                    .collect(Collectors.toList());
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            QFilter filter = new QFilter("id", "not in", entryMotionIds);
            filter.and(new QFilter("activitystatus", "=", "0"));
            // authOrg
            QFilter authOrgFilter = hrcsBizDataPermissionService.getUserAdminOrgF7Filter("soecadm_motion", "authorg","authentry.authorg");
            if (authOrgFilter != null){
                authOrgFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
            }
            filter.and(authOrgFilter);
            // org
            QFilter orgFilter = hrcsBizDataPermissionService.getUserOrgFilter("org");
            filter.and(orgFilter);
            // The soecadm_motionf7 list opens here, and rows picked in it come back to
            // closedCallBack under action id btn_add.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("soecadm_motionf7", true, 0, true);
            listFilterParameter.setFilter(filter);
            showListForm.setCloseCallBack(new CloseCallBack(this, "btn_add"));
            showListForm.setListFilterParameter(listFilterParameter);
            String notPendingMotionBillStr = (String) this.getView().getFormShowParameter().getCustomParam("notPendingMotionBills");
            List<DynamicObject> notPendingMotionBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(notPendingMotionBillStr);
            // residue is 200 minus the not-pending count minus the current row count; for example,
            // 3 not-pending records and 5 rows give 192.
            showListForm.setCustomParam("residue", 200 - notPendingMotionBills.size() - entryEntity.size());
            // 弹出带过滤条件的列表界面
            this.getView().showForm(showListForm);
        } else if ("btn_del".equals(itemKey)) {
            EntryGrid entryGrid = getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Deletion is refused when every row is selected, so at least one row remains. An
            // empty selection only shows a prompt, and only a partial selection is deleted.
            if (this.getModel().getEntryEntity("entryentity").size() == selectRows.length) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请至少保留一行数据。", "MotionBatchPlugin_0",
                                "sihc-soecadm-formplugin"));
            }
            else if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请选择要执行的数据。",
                        "MotionPreFormPlugin_4",
                        "sihc-soecadm-formplugin"));
            }
            else {
                this.getModel().deleteEntryRows("entryentity", selectRows);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = ((FormOperate) args.getSource());
        String key = formOperate.getOperateKey();
        if (HRStringUtils.equals(key, "mpbatchfill")) {
        }
    }

    /**
     * float form 界面点击确定后，往页面赋值
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if ("btn_add".equals(actionId)) {
            // Nothing is added when the picker returns no data. Otherwise the chosen ids are
            // loaded in one call, and each record is appended as a new entry row through
            // entryAssignment.
            if (returnData == null) {
                return;
            }
            List<Long> returnMotionBillIds = returnData.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] returnMotionBills = motionDomainService.getMotionBillsByIds(returnMotionBillIds);
            for (DynamicObject returnMotionBill : returnMotionBills) {
                int newEntryRow = getModel().createNewEntryRow("entryentity");
                entryAssignment(returnMotionBill, newEntryRow);
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // A click on the operateattachment cell opens the attachment form for that row's motion
        // record on recommendattachmentpanel, with the clicked row index picking the data entity
        // directly.
        if (fieldKey.equals("operateattachment")) {
            EntryGrid entryGrid = getControl("entryentity");
            DynamicObject dataEntity = entryGrid.getEntryData().getDataEntitys()[cellClickEvent.getRow()];
            SoeCadmMaintainAttachUtils.openForm(this.getView(), dataEntity.getLong("motion"), "soecadm_motion", "recommendattachmentpanel");
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no row selected, a prompt is shown and the tip is cancelled; the mpbatchfill op_key
        // parameter is still attached to the event in either case.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择要执行的数据。",
                    "MotionPreFormPlugin_4",
                    "sihc-soecadm-formplugin"));
            beforeShowTipsEvent.setCancel(true);
        }

        Map<String, Object> custom = new HashMap<>(16);
        custom.put("op_key", "mpbatchfill");
        beforeShowTipsEvent.setParamsMap(custom);
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
    }

    /**
     * 把查询出来的主记录里的一些信息赋值给分录
     * @param returnMotionBill
     * @param newEntryRow
     */
    private void entryAssignment (DynamicObject returnMotionBill, int newEntryRow) {
        // 关联拟任免
        this.getModel().setValue("motion", returnMotionBill.getLong("id"), newEntryRow);
        // 拟任免全名
        this.getModel().setValue("fullname", returnMotionBill.getString("fullname"), newEntryRow);
        // 拟任免编号
        this.getModel().setValue("fullnumber", returnMotionBill.getString("fullnumber"), newEntryRow);
    }

}
