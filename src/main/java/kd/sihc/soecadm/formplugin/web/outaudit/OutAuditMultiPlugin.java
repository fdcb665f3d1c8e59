/*
 * Drives a batch popup that edits several out-audit records in the entry "entryentity". On
 * binding, the comma-separated ids in custom parameter "outaudit_id" fill the rows through the
 * application service. The add button opens a multi-select F7 of pending records that are not yet
 * listed and that the user's admin-org and org permissions allow; ids picked there come back
 * through closedCallBack. The delete button removes the selected rows but keeps at least one.
 * After a successful operation, the entry's records are selected in the parent list and the mapped
 * operation runs there with the serialized form and its attachments. The popup then closes, except
 * after the attachment operation. Clicking the attachment column opens that row's attachment form.
 */
package kd.sihc.soecadm.formplugin.web.outaudit;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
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
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.application.service.outaudit.IOutAuditApplicationService;
import kd.sihc.soecadm.business.application.service.outaudit.impl.OutAuditApplicationService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.outaudit.OutAuditOperateEnum;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class OutAuditMultiPlugin extends ConvoPersonComPlugin implements CellClickListener {

    public OutAuditMultiPlugin() {
        // Registers the add and delete handlers in the map that itemClick consults; each handler
        // takes the view as its argument.
        ITEM_CLICK_MAP.put("btn_add", this::addConvoHandle);
        ITEM_CLICK_MAP.put("btn_del", this::delConvoHandle);
    }

    private static final IOutAuditApplicationService outAuditApplicationService = new OutAuditApplicationService();
    private static final HrcsBizDataPermissionService hrcsBizDataPermissionService = ServiceFactory.getService(HrcsBizDataPermissionService.class);
    private static final Map<String, Consumer<IFormView>> ITEM_CLICK_MAP = Maps.newConcurrentMap();
    /**
     * Maps this form's button keys to the batch operation keys invoked on the parent list; an
     * unmapped key forwards nothing.
     */
    private static final Map<String, String> OPERATE_MAP = Maps.newHashMapWithExpectedSize(16);

    static {
        OPERATE_MAP.put(OutAuditOperateEnum.BTN_SAVE.getCode(), OutAuditOperateEnum.MULTI_SAVE.getCode());
        OPERATE_MAP.put(OutAuditOperateEnum.BTN_COMPL.getCode(), OutAuditOperateEnum.MULTI_COMPL.getCode());
    }

    private void delConvoHandle(IFormView view) {
        EntryGrid entryGrid = view.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no row selected, only a tip is shown.
        if (0 == selectRows.length) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DelConvoApplicationService_0",
                    "sihc-soecadm-business"));
            return;
        }
        DynamicObjectCollection existsConvoList = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Deleting every row is refused. For example, with 3 rows, selecting all 3 shows the tip,
        // while selecting 2 deletes them.
        if (selectRows.length == existsConvoList.size()) {
            view.showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "DelConvoApplicationService_0",
                    "sihc-soecadm-business"));
            return;
        }
        view.getModel().deleteEntryRows("entryentity", selectRows);
    }

    private void addConvoHandle(IFormView view) {
        ListShowParameter f7ShowParameter = ShowFormHelper.createShowListForm("soecadm_outauditf7", true, 2);
        ListFilterParameter filterParameter = new ListFilterParameter();
        // 过滤已有数据
        List<Object> OutAuditIdList = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
                .stream().map(obj -> obj.get("outauditid")).collect(Collectors.toList());
        // Only pending records (status "0") that are not yet in the entry are offered.
        QFilter qFilter = new QFilter("activitystatus", "=", "0")
                .and("id", "not in", OutAuditIdList);
        QFilter authOrgFilter = hrcsBizDataPermissionService.getUserAdminOrgF7Filter("soecadm_outaudit", "authorg",
                "authentry.authorg");
        // 任职经历行政组织ID为0的数据也可选（用户的行政组织不受限时过滤为 null）
        if (authOrgFilter != null) {
            // The OR widens the permission filter so records whose tenure admin org is 0 also
            // pass.
            authOrgFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
        }
        qFilter.and(authOrgFilter);
        QFilter orgFilter = hrcsBizDataPermissionService.getUserOrgFilter("org");
        qFilter.and(orgFilter);
        filterParameter.getQFilters().add(qFilter);
        // The list form is replaced by the multi-select F7 form, while the list still shows
        // "soecadm_outauditf7" data.
        f7ShowParameter.setFormId("soebs_listf7maxselectn");
        f7ShowParameter.setListFilterParameter(filterParameter);
        // The action id "soecadm_outauditf7" is the one closedCallBack checks before handling the
        // returned rows.
        f7ShowParameter.setCloseCallBack(new CloseCallBack(OutAuditMultiPlugin.class.getName(), "soecadm_outauditf7"));
        view.showForm(f7ShowParameter);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Toolbar clicks feed itemClick, and entry cell clicks feed cellClick.
        this.addItemClickListeners("toolbar_operation");
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        setValueHandle();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // add_icper and delete_icper are left to the base class; any other key is looked up in
        // ITEM_CLICK_MAP and run with this view.
        if (!"add_icper".equals(evt.getItemKey()) && !"delete_icper".equals(evt.getItemKey())) {
            ITEM_CLICK_MAP.get(evt.getItemKey()).accept(this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) evt.getReturnData();
        if ("soecadm_outauditf7".equals(evt.getActionId())) {
            if (CollectionUtils.isEmpty(returnDataList)) {
                return;
            }
            // Each returned primary key is cast to Long and passed to the service, which fills the
            // entry.
            List<Long> outAuditIdList = returnDataList.stream().map(returnDate -> (Long) returnDate.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            outAuditApplicationService.setValueHandle(this.getView(), outAuditIdList);
        }
    }

    /**
     * 单据操作完成后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        // operateHandle runs before close, so the parent list receives the data while this view is
        // still open; a failed operation leaves the popup open.
        if (opResult != null && opResult.isSuccess()) {
            operateHandle(args);
            // The attachment operation keeps the popup open so editing can continue.
            if (!"operate_attachment".equals(args.getOperateKey())) {
                this.getView().close();
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if (fieldKey.equals("operate_attachment")) {
            EntryGrid entryGrid = this.getControl("entryentity");
            // The clicked row index selects the entry row whose outauditid identifies the record
            // whose attachments are opened.
            DynamicObject dataEntity = entryGrid.getEntryData().getDataEntitys()[cellClickEvent.getRow()];
            SoeCadmMaintainAttachUtils.openForm(this.getView(), dataEntity.getLong("outauditid"),
                    "soecadm_outaudit", "attachmentpanel");
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    private void operateHandle(AfterDoOperationEventArgs args) {
        // The cast assumes this popup was opened from a list view.
        ListView parentView = (ListView) this.getView().getParentView();
        OperateOption operateOption = OperateOption.create();
        // 传递弹窗数据
        operateOption.setVariableValue("inpoutaudit", SerializationUtils.serializeToBase64(this.getModel().getDataEntity()));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Clearing first and then adding each row's id makes the parent's operation target exactly
        // the records in the entry.
        parentView.getSelectedRows().clear();
        // 在父列表中选中分录对应的离任审计
        entryEntity.forEach(entity -> parentView.getSelectedRows().add(new ListSelectedRow(entity.getLong("outauditid"))));

        // Only mapped keys invoke a parent operation; the attachment list goes along as JSON under
        // "pop_attachment_data".
        Optional.ofNullable(OPERATE_MAP.get(args.getOperateKey())).ifPresent(operate -> {
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            // 附件数据
            operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(attachmentData));
            parentView.invokeOperation(operate, operateOption);
        });
    }

    private void setValueHandle() {
        String convoIdStr = (String) this.getView().getFormShowParameter().getCustomParam("outaudit_id");
        // For example, "12,34" becomes [12, 34]; a non-numeric part makes Long.valueOf throw
        // NumberFormatException.
        List<Long> convoIdList = Arrays.stream(convoIdStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
        outAuditApplicationService.setBatchValueHandle(this.getView(), convoIdList);
    }
}
