/*
 * Runs a pop-up form where check results for several records are entered at once in the
 * "entryentity" grid, each row tied to a record of the entity chosen by the "opKey" custom
 * parameter. Rows are loaded by getSubCheckArr and appended by updateEntry, both when the form
 * opens with "successPkIds" and when the multi-select list opened by "newentry" returns. Clicking
 * a row's operation column opens that record's attachment panel and adds its id to the shared ids
 * set. After a successful save or finish, afterDoOperation moves the attachments for those ids and
 * hands the serialized form data to the parent view's operation. After rows are added or deleted,
 * rebuildSelectedRows reselects the matching rows in the parent list.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soebs.common.util.OperateResultRecordLog;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.application.service.subcheck.form.SubCheckCommonApplicationService;
import kd.sihc.soecadm.business.queryservice.InvrecordQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;

public class SubCheckInputMulPlugin extends HRDynamicFormBasePlugin implements AttachmentCheck, OperateResultRecordLog, CellClickListener {

    /**
     * Looks up the invrecord id linked to each appremregid when attachments are copied after a
     * save or finish.
     */
    private static final InvrecordQueryService invrecordQueryService = ServiceFactory.getService(InvrecordQueryService.class);
    /**
     * Holds the record ids whose attachment panel was opened from the grid; only cellClick adds to
     * it, and as a set an id clicked twice is kept once.
     */
    private Set<Object> ids = new HashSet<>(16);
    /**
     * Supplies the user's org filter for the list of records offered by "newentry".
     */
    private static final HrcsBizDataPermissionService hrcsBizDataPermissionService = ServiceFactory.getService(HrcsBizDataPermissionService.class);

    @Override
    public void registerListener(EventObject e) {


        super.registerListener(e);
        // Cell clicks are needed so the "operationcolumnap" column can open attachment panels.
        this.getEntryGrid().addCellClickListener(this);
        this.addClickListeners("btnok", "btnok1");
    }


    @Override
    public void afterCreateNewData(EventObject eve) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Object> successLongPkIds = (List<Object>) formShowParameter.getCustomParam("successPkIds");
        // A missing or empty "successPkIds" leaves the grid as it was created.
        if (successLongPkIds != null && successLongPkIds.size() > 0) {

            DynamicObject[] subCheck = getSubCheckArr(successLongPkIds);
            updateEntry(subCheck);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        final AbstractOperate source = (AbstractOperate) args.getSource();
        // The "fromBillView" flag is set on every operation's option, before any operation key is
        // tested.
        source.getOption().setVariableValue("fromBillView", "1");
        if (HRStringUtils.equals(source.getOperateKey(), "deleteentry")) {

            // Cancels the delete when every row is selected, so at least one row remains; for
            // example, 3 rows with 3 selected is cancelled, while 3 rows with 2 selected goes
            // ahead.
            final int entryLength = this.getEntryGrid().getEntryData().getDataEntitys().length;
            if (entryLength == this.getEntryGrid().getSelectRows().length) {

                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "MultipleFormPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
            }
        }
        if (HRStringUtils.equals(source.getOperateKey(), "save") || HRStringUtils.equals(source.getOperateKey(), "finish")) {

            // Save and finish both pass through the attachment upload check, which can cancel the
            // operation through args.
            attachmentUploadCheck(this.getView(), args);
        }
    }


    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        // The action id matches the close callback set by "newentry", so only that list pop-up's
        // return is handled.
        if (HRStringUtils.equals(actionId, "soecadm_mulchoicepop")) {

            final ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null or empty selection, such as closing the list without choosing, returns before
            // any query and leaves the grid unchanged.
            if (CollectionUtils.isEmpty(listSelectedRows)) {
                return;
            }
            //数据查出
            DynamicObject[] discDeciDOArr = getSubCheckArr(Arrays.asList(listSelectedRows.getPrimaryKeyValues()));
            //更新分录填值
            updateEntry(discDeciDOArr);
            // The grid is refreshed only after all new rows exist, and then the parent list's
            // selection is brought in line with them.
            this.getView().updateView("entryentity");
            rebuildSelectedRows();
        }
    }

    @Override
    public void cellClick(final CellClickEvent event) {

        final String fieldKey = event.getFieldKey();
        if (fieldKey.equals("operationcolumnap")) {
            // The row's "activityid" is the source record id; it opens that record's attachment
            // panel and is remembered so afterDoOperation can transfer its attachments.
            Object entryRowBillId = getEntryRowBillId(event.getRow());
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String opKey = (String) formShowParameter.getCustomParam("opKey");
            SoeCadmMaintainAttachUtils.openForm(this.getView(), entryRowBillId, SubCheckAreaEnum.getEntityName(opKey), "attachmentpanelap");
            ids.add(entryRowBillId);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            // After rows are deleted, the parent list is reselected so that it matches the rows
            // that remain.
            rebuildSelectedRows();
        }
        String opKey = (String) this.getView().getFormShowParameter().getCustomParam("opKey");
        if (("save".equals(operateKey) || "finish".equals(operateKey)) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String entityNumber = SubCheckAreaEnum.getEntityName(opKey);
            // Attachments are also copied to the linked invrecord only for entities that appear as
            // values of IMMUTABLE_MAP.
            if (SubCheckCommonApplicationService.IMMUTABLE_MAP.containsValue(entityNumber)) {
                List<Long> collect = ids.stream().map(obj -> (Long) obj).collect(Collectors.toList());
                HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create(entityNumber);
                // Reads the appremregid of each remembered id, then loads every record that shares
                // those appremregids. For each appremregid, idMap keeps the id of the last record
                // returned, so only one record id is passed on per appremregid.
                DynamicObject[] objs = serviceHelper.query("id,appremregid", new QFilter("id", "in", collect).toArray());
                List<Long> appremregIds = Arrays.stream(objs).map(obj -> obj.getLong("appremregid")).collect(Collectors.toList());
                DynamicObject[] dys = HRBaseServiceHelper.create(entityNumber).query("id, appremregid", new QFilter[]{new QFilter("appremregid", "in", appremregIds)});
                Map<Long, Long> idMap = new HashMap<>(16);
                for (DynamicObject dy : dys) {
                    idMap.put(dy.getLong("appremregid"), dy.getLong("id"));
                }
                // For each appremregid, one mapped record id is sent to that appremregid's
                // invrecord; a repeated appremregid repeats the transfer.
                for (Long appremregId : appremregIds) {
                    Set<Object> set = new HashSet<>();
                    set.add(idMap.get(appremregId));
                    Long invrecordId = invrecordQueryService.getInvrecordId(appremregId);
                    // The field key is the map key whose value is this entity, and "attachment" is
                    // appended to it to name the invrecord field.
                    String attach2InvrKey = SubCheckCommonApplicationService.IMMUTABLE_MAP.entrySet().stream().filter(m -> m.getValue().equals(entityNumber)).findFirst().map(Map.Entry::getKey).orElse(null);
                    if (StringUtils.isNotEmpty(attach2InvrKey)) {
                        SoeCadmMaintainAttachUtils.transferAttach2InvRecord(this.getView().getPageId(), set, invrecordId, attach2InvrKey + "attachment");
                    }
                }
            }
            // For every opKey, the attachments held on this page for all remembered ids are then
            // moved to the entity's "attachmentpanelap".
            SoeCadmMaintainAttachUtils.transferAttach(this.getView().getPageId(), ids, SubCheckAreaEnum.getEntityName(opKey), "attachmentpanelap");
            // The whole form, serialized to Base64, is passed with "datacount" "2" and "op_is_pop"
            // "1". A save runs the parent's opKey operation, and a finish runs
            // "completeverifiy_nm".
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("datacount", "2");
            operateOption.setVariableValue("pop_data_entity", SerializationUtils.serializeToBase64(dataEntity));
            operateOption.setVariableValue("op_is_pop", "1");
            if ("save".equals(operateKey)) {
                this.getView().getParentView().invokeOperation(opKey, operateOption);
            } else {
                this.getView().getParentView().invokeOperation("completeverifiy_nm", operateOption);
            }
        }
        if ("newentry".equals(operateKey)) {
            final ListShowParameter showParameter = ShowFormHelper.createShowListForm(SubCheckAreaEnum.getEntityName(opKey), true, 0);
            final ListFilterParameter filterParameter = new ListFilterParameter();
            // Offers only records with activitystatus "0", the same condition getSubCheckArr
            // applies, so every chosen record can be loaded.
            filterParameter.getQFilters().add(new QFilter("activitystatus", "=", "0"));
            final QFilter orgFilter = hrcsBizDataPermissionService.getUserOrgFilter("org");
            // Excludes records already in the grid by their "activityid", combined with the user's
            // org filter.
            filterParameter.getQFilters().add(new QFilter("id", "not in", this.getModel().getDataEntity().getDynamicObjectCollection("entryentity").stream().map(dy -> dy.get("activityid")).collect(Collectors.toList())).and(orgFilter));

            Object[] params =new Object[]{RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), SubCheckAreaEnum.getEntityName(opKey), "47150e89000000ac", Collections.emptyMap()};
            QFilter qFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService","getDataRule",params);
            // When the data-rule service returns null, no data-rule filter is added.
            if(qFilter != null){
                qFilter.or(new QFilter("perpositionentity.adminorg","=",0L));
                filterParameter.getQFilters().add(qFilter);
            }

            showParameter.setListFilterParameter(filterParameter);
            // The list opens in the "soebs_listf7maxselectn" form, and its callback key routes the
            // selection back to closedCallBack.
            showParameter.setFormId("soebs_listf7maxselectn");
            showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_mulchoicepop"));
            this.getView().showForm(showParameter);
        }

        if ("subcheck_batchinput".equals(operateKey)) {
            // 判断是否有选择数据
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With no grid row selected, only a tip is shown and the batch-fill pop-up is not
            // opened.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CommonMsg_0", "sihc-soecadm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("soecadm_batchfill_twocol");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The modal batch-fill form is told through "op_key" which operation opened it.
            formShowParameter.setCustomParam("op_key", "subcheck_batchinput");
            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * Gathers the "activityid" of every grid row and passes to the parent "billlistap" list the
     * row keys of the current list rows whose primary key is among them. For example, grid ids {5,
     * 7} and parent rows with key 5 at rowKey 0 and key 9 at rowKey 1 give selectRows([0]). The
     * parent view then receives the change through sendFormAction.
     */
    private void rebuildSelectedRows() {
        BillList billList = this.getView().getParentView().getControl("billlistap");
        List<Long> activityIds = (List) this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream().map(entity -> {
            return entity.getLong("activityid");
        }).collect(Collectors.toList());
        int[] sucRowKey = billList.getCurrentListAllRowCollection().stream().filter(row -> {
            return activityIds.contains((Long) row.getPrimaryKeyValue());
        }).map(ListSelectedRow::getRowKey).mapToInt(o -> (int) o).toArray();
        billList.selectRows(sucRowKey);
        this.getView().sendFormAction(this.getView().getParentView());
    }


    /**
     * Loads full records of the opKey entity for the given ids, keeping only those with
     * activitystatus "0", and sorts them by createtime with the newest first. Ids that match no
     * such record are dropped.
     */
    private DynamicObject[] getSubCheckArr(List<Object> idList) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String opKey = (String) formShowParameter.getCustomParam("opKey");
        QFilter idQFilter = new QFilter("id", "in", idList);
        QFilter statusQF = new QFilter("activitystatus", "=", "0");
        DynamicObject[] dynamicObjects = HRBaseServiceHelper.create(SubCheckAreaEnum.getEntityName(opKey)).loadDynamicObjectArray(new QFilter[]{idQFilter, statusQF});
        return Arrays.stream(dynamicObjects).sorted(Collections.reverseOrder(Comparator.comparing(dy -> dy.getDate("createtime")))).toArray(DynamicObject[]::new);
    }

    /**
     * Builds one setter row per record, copying id into "activityid", fullname into "name",
     * fullnumber into "number" and the five check fields under the same keys. The rows are created
     * in a single batch in array order, so the newest record comes first.
     */
    private void updateEntry(DynamicObject[] dynamicObjects) {

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        final TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
        for (DynamicObject dynamicObject : dynamicObjects) {

            tableValueSetter.addField("activityid", new Object[]{dynamicObject.get("id")}).addField("name", new Object[]{dynamicObject.get("fullname")}).addField("number", new Object[]{dynamicObject.get("fullnumber")}).addField("solidate", new Object[]{dynamicObject.get("solidate")}).addField("verdate", new Object[]{dynamicObject.get("verdate")}).addField("verifier", new Object[]{dynamicObject.get("verifier")}).addField("conobs", new Object[]{dynamicObject.get("conobs")}).addField("versitexplan", new Object[]{dynamicObject.get("versitexplan")});

        }
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
    }


    /**
     * The clicked row index points into the grid's entry data, and that row's "activityid" is
     * returned.
     */
    private Object getEntryRowBillId(final int row) {
        DynamicObject dataEntity = this.getEntryGrid().getEntryData().getDataEntitys()[row];
        return dataEntity.get("activityid");
    }

    private EntryGrid getEntryGrid() {
        return this.getControl("entryentity");
    }

}
