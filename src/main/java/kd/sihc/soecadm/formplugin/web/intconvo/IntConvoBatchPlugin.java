/*
 * Modal batch-entry form that the integrity talk list opens when several bills are pending entry.
 * Its rows start from the Base64-serialized pending bills passed in a custom parameter. Users can
 * add bills through a filtered F7 list, delete rows while keeping at least one, and open
 * attachment maintenance for each row. After a successful "donothing_save" or
 * "donothing_complete", it replaces the parent list's selection with the row bills plus the
 * non-pending bills. It then asks the parent list to run "batch_save" or "batch_complete", passing
 * this form's data and shared attachments in an OperateOption.
 */
package kd.sihc.soecadm.formplugin.web.intconvo;

import java.util.EventObject;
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
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.domain.intconvo.service.IntConvoDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

public class IntConvoBatchPlugin extends ConvoPersonComPlugin implements CellClickListener, AttachmentCheck {

    /**
     * Services are held in static fields, so every instance of this plugin shares them.
     */
    private static final IntConvoDomainService intConvoDomainService = ServiceFactory.getService(IntConvoDomainService.class);
    private static final HrcsBizDataPermissionService hrcsBizDataPermissionService = ServiceFactory.getService(HrcsBizDataPermissionService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Without these registrations itemClick and cellClick would never be called for the
        // toolbar and the entry grid.
        Toolbar intConvoButton = getView().getControl("intconvotoolbar");
        intConvoButton.addItemClickListener(this);
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The list plugin puts this parameter in before opening the form; each bill becomes one
        // row, in the order given, which is newest modification first.
        String pendingIntConvoBillStr = (String) getView().getFormShowParameter().getCustomParam("pendingIntConvoBills");
        List<DynamicObject> pendingIntConvoBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(pendingIntConvoBillStr);
        for (DynamicObject pendingIntConvoBill : pendingIntConvoBills) {
            int newEntryRow = getModel().createNewEntryRow("entryentity");
            entryAssignment(pendingIntConvoBill, newEntryRow);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Operations without a result do nothing here.
        if (opResult == null) return;
        if (opResult.isSuccess()) {
            OperateOption operateOption = OperateOption.create();
            // The whole form data entity travels to the parent operation under "batchDataEntity".
            operateOption.setVariableValue("batchDataEntity", SerializationUtils.serializeToBase64(getModel().getDataEntity()));
            // 将数据添加到主界面选中行 (1.非待录入状态的数据 2.弹框界面实体中对应的数据)
            //弹框界面实体中对应的数据
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // The "intconvo" column holds each row's bill ID, so these are the bills still left in
            // the grid after any adds or deletes.
            List<Long> entryIntConvoBillIds = (List<Long>) entryEntity.stream().map(entry -> entry.getLong("intconvo")).collect(Collectors.toList());
            // 非待录入状态的数据
            String notPendingIntConvoBillStr = (String) getView().getFormShowParameter().getCustomParam("notPendingIntConvoBills");
            List<DynamicObject> notPendingIntConvoBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(notPendingIntConvoBillStr);
            // 添加弹框显示的行以及非待录入状态的行
            List<Long> notPendingIntConvoBillIds = notPendingIntConvoBills.stream().map(intConvo -> intConvo.getLong("id")).collect(Collectors.toList());
            // The parent's selection is cleared and rebuilt so its operation acts on the current
            // rows plus the non-pending bills. Example: 3 pending and 2 non-pending were selected
            // and one row was deleted, so the parent operates on 4 bills. The selection is rebuilt
            // on any successful operation, even one that is neither of the two keys below.
            ListView parentView = (ListView) getView().getParentView();
            parentView.getSelectedRows().clear();
            for (Long entryIntConvoBillId : entryIntConvoBillIds) {
                parentView.getSelectedRows().add(new ListSelectedRow(entryIntConvoBillId));
            }
            for (Long notPendingIntConvoBillId : notPendingIntConvoBillIds) {
                parentView.getSelectedRows().add(new ListSelectedRow(notPendingIntConvoBillId));
            }
            // The shared panel's attachments are passed as JSON under "pop_attachment_data" for
            // the parent operation.
            AttachmentPanel attachmentPanel = getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(attachmentData));
            // Saving is not done by this form; the parent list runs the batch operation on the
            // rebuilt selection.
            if ("donothing_save".equals(operateKey)) {
                // 由父列表执行批量保存
                getView().getParentView().invokeOperation("batch_save", operateOption);
            } else if ("donothing_complete".equals(operateKey)) {
                // 由父列表执行批量完成
                getView().getParentView().invokeOperation("batch_complete", operateOption);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_add".equals(itemKey)) {
            // 列表选择需要过滤已存在行中的数据
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            List<Long> entryIntConvoIds = (List<Long>) entryEntity.stream().map(entry -> entry.getLong("intconvo")).collect(Collectors.toList());
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // The picker excludes bills already in the grid and only offers bills whose activity
            // status is "0".
            QFilter filter = new QFilter("id", QCP.not_in, entryIntConvoIds);
            filter.and(new QFilter("activitystatus", QCP.equals, "0"));
            // 管理组织过滤
            QFilter authOrgFilter = hrcsBizDataPermissionService.getUserAdminOrgF7Filter("soecadm_intconvo",
                    "authorg", "authentry.authorg");
            // When an admin-org permission filter exists, it is widened to also allow bills whose
            // position admin org is 0, and then it is ANDed into the main filter.
            if (authOrgFilter != null) {
                authOrgFilter.or(new QFilter("perpositionentity.adminorg", QCP.equals, 0L));
            }
            filter.and(authOrgFilter);
            // 使用人力云组织进行过滤
            QFilter orgFilter = hrcsBizDataPermissionService.getUserOrgFilter("org");
            filter.and(orgFilter);

            // Multi-select list; its return comes back to closedCallBack under action ID
            // "btn_add".
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("soecadm_intconvof7", true, 0, true);
            listFilterParameter.setFilter(filter);
            showListForm.setCloseCallBack(new CloseCallBack(this, "btn_add"));
            showListForm.setListFilterParameter(listFilterParameter);
            // 比较200条限制
            String notPendingIntConvoBillStr = (String) getView().getFormShowParameter().getCustomParam("notPendingIntConvoBills");
            List<DynamicObject> notPendingIntConvoBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(notPendingIntConvoBillStr);
            // Remaining capacity under the 200-row limit that the list also enforces. Example: 150
            // non-pending bills and 30 rows give a residue of 20.
            showListForm.setCustomParam("residue", 200 - notPendingIntConvoBills.size() - entryEntity.size());
            getView().showForm(showListForm);
        } else if ("btn_del".equals(itemKey)) {
            EntryGrid entryGrid = getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Deleting as many rows as the grid holds, that is every row, is refused, so at least
            // one row always remains.
            if (getModel().getEntryEntity("entryentity").size() == selectRows.length) {
                getView().showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "MotionBatchPlugin_0", "sihc-soecadm-formplugin"));
            } else {
                getModel().deleteEntryRows("entryentity", selectRows);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The return is cast before the action is checked; a null return means nothing was chosen,
        // and no rows are added.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if ("btn_add".equals(actionId)) {
            // 添加行
            if (returnData == null) {
                return;
            }
            // Primary keys are cast to Long, and the bills are reloaded by ID so that each new row
            // gets the current name and number.
            List<Long> returnIntConvoBillIds = (List<Long>) returnData.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] returnIntConvoBills = intConvoDomainService.getIntConvoBillsByIds(returnIntConvoBillIds);
            for (DynamicObject returnIntConvoBill : returnIntConvoBills) {
                int newEntryRow = getModel().createNewEntryRow("entryentity");
                entryAssignment(returnIntConvoBill, newEntryRow);
            }
        }
    }

    // 将谈话单据详情赋给行
    private void entryAssignment(DynamicObject returnIntConvoBill, int newEntryRow) {
        // Copies a bill's ID, full name and full number into the given row; both the initial fill
        // and the F7 additions use this helper.
        getModel().setValue("intconvo", returnIntConvoBill.getLong("id"), newEntryRow);
        getModel().setValue("fullname", returnIntConvoBill.getString("fullname"), newEntryRow);
        getModel().setValue("fullnumber", returnIntConvoBill.getString("fullnumber"), newEntryRow);
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // Only the operation column reacts; the clicked row index selects the matching data entity
        // in the grid.
        if (fieldKey.equals("operationcolumnap")) {
            EntryGrid entryGrid = getControl("entryentity");
            DynamicObject dataEntity = entryGrid.getEntryData().getDataEntitys()[cellClickEvent.getRow()];
            // 打开附件管理页面
            SoeCadmMaintainAttachUtils.openForm(this.getView(), dataEntity.getLong("intconvo"), "soecadm_intconvo", "attachmentpanel");
        }
    }

    /**
     * Double clicks on cells are ignored.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The attachment upload check from AttachmentCheck runs before every operation of this
        // form.
        attachmentUploadCheck(this.getView(), args);
    }
}
