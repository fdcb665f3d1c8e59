/*
 * Drives a popup for filling in several talk records at once, one per row of the "convo_entity"
 * entry. The initial rows come from the comma-separated "convo_id" custom parameter. The toolbar
 * adds rows through an F7 list of pending talks or deletes the selected rows, and closedCallBack
 * merges the F7 result through the application service. A successful operation serializes this
 * model into an OperateOption and reselects every row's talk id on the parent list. For save or
 * complete it then runs the matching multi-person operation there with the attachment data.
 * Clicking an attachment cell opens that talk's attachment form.
 */
package kd.sihc.soecadm.formplugin.web.convo;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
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
import kd.sihc.soecadm.business.application.service.convo.IConvoApplicationService;
import kd.sihc.soecadm.business.application.service.convo.impl.ConvoApplicationService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.convo.ConvoOperateEnum;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p> 功能描述 填写任职谈话Plugin
 */
public class InpConvoMultiPlugin extends ConvoPersonComPlugin implements CellClickListener {

    /**
     * 填写任职谈话（多人）操作组件
     */
    private static final String TOOLBAR_OPERATION = "toolbar_operation";

    /**
     * Puts the toolbar handlers into the static ITEM_CLICK_MAP. Because the map is shared, each
     * new instance replaces the entries with method references bound to itself.
     */
    public InpConvoMultiPlugin() {
        ITEM_CLICK_MAP.put("btn_add", this::addConvoHandle);
        ITEM_CLICK_MAP.put("btn_del", this::delConvoHandle);
    }

    private static final IConvoApplicationService
            convoApplicationService = new ConvoApplicationService();

    private static final HrcsBizDataPermissionService hrcsBizDataPermissionService = ServiceFactory
            .getService(HrcsBizDataPermissionService.class);

    /**
     * Keyed by toolbar item key. itemClick dispatches through it for every key other than
     * "add_icper" and "delete_icper".
     */
    private static final Map<String, Consumer<IFormView>> ITEM_CLICK_MAP =
            new ConcurrentHashMap<>(16);

    /**
     * Maps the popup's save and complete button codes to the multi-person operations run on the
     * parent list.
     */
    private static final Map<String, String> OPERATE_MAP =
            Maps.newHashMapWithExpectedSize(16);

    static {
        OPERATE_MAP.put(ConvoOperateEnum.BTN_SAVE.getCode(), ConvoOperateEnum.MULTI_SAVE.getCode());
        OPERATE_MAP.put(ConvoOperateEnum.BTN_COMPL.getCode(), ConvoOperateEnum.MULTI_COMPL.getCode());
    }

    /**
     * 删除关联谈话
     *
     * @param view 填写任职谈话（多人）视图
     */
    private void delConvoHandle(IFormView view) {
        EntryGrid entryGrid = view.getControl("convo_entity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no row selected, the handler shows a tip and deletes nothing.
        if (0 == selectRows.length) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "InpConvoMultiPlugin_0",
                    "sihc-soecadm-business", new Object[0]));
            return;
        }
        DynamicObjectCollection existsConvoList = view.getModel().getDataEntity(true)
                .getDynamicObjectCollection("convo_entity");
        // Deletion is refused when every row is selected, so at least one row stays. For example,
        // selecting 3 of 3 rows is rejected, while selecting 2 of 3 deletes them.
        if (selectRows.length == existsConvoList.size()) {
            view.showTipNotification(ResManager.loadKDString("请至少保留一行数据。",
                    "InpConvoMultiPlugin_1",
                    "sihc-soecadm-business", new Object[0]));
            return;
        }
        view.getModel().deleteEntryRows("convo_entity", selectRows);
    }

    /**
     * 添加关联谈话
     *
     * @param view 填写任职谈话(多人)视图
     */
    private void addConvoHandle(IFormView view) {
        // Opens the "soecadm_convof7" list as a multi-select picker; its form id is overridden
        // below with "soebs_listf7maxselectn".
        ListShowParameter f7ShowParameter = ShowFormHelper.createShowListForm(
                "soecadm_convof7", true, 2);
        ListFilterParameter filterParameter = new ListFilterParameter();

        List<Object> convoIdList = view.getModel().getDataEntity(true)
                .getDynamicObjectCollection("convo_entity")
                .stream()
                .map(obj -> obj.get("convoid"))
                .collect(Collectors.toList());
        // Only pending talks (status "0") that are not already in the entry are offered, so this
        // picker cannot add the same talk twice.
        QFilter qFilter = new QFilter("activitystatus", "=", "0")
                .and("id", "not in", convoIdList);

        //行政组织权限
        QFilter authOrgFilter = hrcsBizDataPermissionService
                .getUserAdminOrgF7Filter("soecadm_convo", "authorg", "authentry" +
                        ".authorg");
        // 加上默认行政组织，都没有设置才能看到
        if (authOrgFilter != null) {
            // The extra or-condition is added only when a filter was returned.
            authOrgFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
        }
        qFilter.and(authOrgFilter);

        //人力业务组织权限
        QFilter orgFilter = hrcsBizDataPermissionService.getUserOrgFilter("org");
        qFilter.and(orgFilter);

        filterParameter.getQFilters().add(qFilter);
        f7ShowParameter.setFormId("soebs_listf7maxselectn");
        f7ShowParameter.setListFilterParameter(filterParameter);
        // This action id matches the check in closedCallBack, which merges the picked ids into the
        // entry.
        f7ShowParameter.setCloseCallBack(new CloseCallBack(
                "kd.sihc.soecadm.formplugin.web.convo.InpConvoMultiPlugin",
                "soecadm_convof7"));
        view.showForm(f7ShowParameter);
    }

    @Override
    public void registerListener(final EventObject evt) {
        super.registerListener(evt);
        addItemClickListeners(TOOLBAR_OPERATION);
        EntryGrid entryGrid = this.getControl("convo_entity");
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        //设置初始值
        setValueHandle();
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        // These two keys are left to the parent plugin. Every other item key is looked up in
        // ITEM_CLICK_MAP.
        if ("add_icper".equals(evt.getItemKey())
                || "delete_icper".equals(evt.getItemKey())) {
            return;
        }
        ITEM_CLICK_MAP.get(evt.getItemKey()).accept(this.getView());
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The return data is cast before the action id is checked, but it is used only for the F7
        // action.
        ListSelectedRowCollection returnDataList =
                (ListSelectedRowCollection) evt.getReturnData();
        if ("soecadm_convof7".equals(evt.getActionId())) {
            // Closing the F7 without a selection leaves the entry unchanged.
            if (CollectionUtils.isEmpty(returnDataList)) {
                return;
            }
            List<Long> convoIdList = returnDataList.stream()
                    .map(returnDate -> (Long) returnDate.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            convoApplicationService.setValueHandle(this.getView(), convoIdList);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        if (opResult != null) {
            // A failed operation keeps the popup open and skips the parent-list step.
            if (!opResult.isSuccess()) {
                return;
            }
            operateHandle(args);
            //若是附件按钮则不关闭弹窗
            if (!"operate_attachment".equals(args.getOperateKey())) {
                // The attachment operation keeps the popup open. Any other successful operation
                // closes it after operateHandle has run.
                this.getView().close();
            }
        }
    }

    @Override
    public void cellClick(final CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if (fieldKey.equals("operate_attachment")) {
            EntryGrid entryGrid = this.getControl("convo_entity");
            // The clicked row index selects that row's data entity, and its convoid decides which
            // talk's attachment panel opens.
            DynamicObject dataEntity =
                    entryGrid.getEntryData().getDataEntitys()[cellClickEvent.getRow()];
            SoeCadmMaintainAttachUtils.openForm(this.getView(),
                    dataEntity.getLong("convoid"), "soecadm_convo",
                    "attachmentpanel");
        }

    }

    @Override
    public void cellDoubleClick(final CellClickEvent cellClickEvent) {
        //双击不执行操作
    }

    /**
     * 操作回调方法
     *
     * @param args 操作事件参数
     */
    private void operateHandle(final AfterDoOperationEventArgs args) {
        //获取主页面
        ListView parentView = (ListView) this.getView().getParentView();
        //设置自定义参数
        OperateOption operateOption = OperateOption.create();
        // The whole popup entity, serialized to base64, goes to the parent operation as the
        // "inpconvo" variable.
        operateOption.setVariableValue("inpconvo",
                SerializationUtils.serializeToBase64(this.getModel().getDataEntity()));
        //行数据
        DynamicObjectCollection entryEntity =
                this.getModel().getEntryEntity("convo_entity");
        // The parent selection is rebuilt from the entry, so the parent operation targets exactly
        // the talks in this popup and not what was selected before.
        parentView.getSelectedRows().clear();
        entryEntity.forEach(
                entity -> parentView.getSelectedRows()
                        .add(new ListSelectedRow(entity.getLong("convoid"))));
        // Only the save and complete button keys have a mapped operation. For other operate keys,
        // only the parent selection is updated.
        Optional.ofNullable(OPERATE_MAP.get(args.getOperateKey()))
                .ifPresent(operate -> {
                    AttachmentPanel attachmentPanel =
                            this.getControl("attachmentpanelap");
                    List<Map<String, Object>> attachmentData =
                            attachmentPanel.getAttachmentData();
                    operateOption.setVariableValue("pop_attachment_data",
                            SerializationUtils.toJsonString(attachmentData));
                    parentView.invokeOperation(operate, operateOption);
                });

    }

    /**
     * 设置初始值
     */
    private void setValueHandle() {
        String convoIdStr = (String) this.getView().getFormShowParameter().getCustomParam("convo_id");
        // Splits a value such as "12,34" into [12, 34]; each part must parse as a long.
        List<Long> convoIdList = Arrays.stream(convoIdStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
        convoApplicationService.setValueHandle(this.getView(), convoIdList);
    }
}
