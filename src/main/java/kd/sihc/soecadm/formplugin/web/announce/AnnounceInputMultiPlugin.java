/*
 * Collects announcement details once and applies them to several announcement records listed in
 * the "entryentity" grid. Rows come either from a JSON id array in the "id" custom parameter when
 * the form is created, or from a multi-select announcement list opened by the new-entry operation.
 * After a successful save or finish operation, each record is loaded in full, given the page's
 * date, person, site, content and interlocutor values, and passed to an optional extension. The
 * same operation is then run on all records, and its result is returned to the parent page. On
 * success the page's attachments are copied to every record in background tasks, and a cell click
 * on "maintainattach" opens attachment maintenance for that row's record.
 */
package kd.sihc.soecadm.formplugin.web.announce;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService;
import kd.sihc.soecadm.business.util.InterlocutorHelper;
import kd.sihc.soecadm.common.constants.AnnounceConstants;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

/**
 * The class also listens for grid cell clicks, handling only single clicks.
 */
public class AnnounceInputMultiPlugin extends ConvoPersonComPlugin implements AnnounceConstants, CellClickListener {


    public static final String PARAM_KEY_ID = "id";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes cell clicks on the entry grid to cellClick.
        getEntryGrid().addCellClickListener(this);

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object id = showParameter.getCustomParam(PARAM_KEY_ID);
        if (Objects.nonNull(id)) {
            // The parameter must be JSON array text, such as "[101,102]". Ids of records whose
            // activity status is not "0" are dropped by getAnnounceDOArr.
            JSONArray jsonArray = JSONObject.parseArray(String.valueOf(id));
            DynamicObject[] dynamicObjects = getAnnounceDOArr(jsonArray.toJavaList(Object.class));
            updateEntry(dynamicObjects);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "deleteentry")) {
            // Deletion is cancelled only when every row is selected. For example, with 3 rows,
            // selecting 3 cancels the deletion, while selecting 2 lets it proceed.
            int entryLength = this.getEntryGrid().getEntryData().getDataEntitys().length;
            if (entryLength == this.getEntryGrid().getSelectRows().length) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "AnnounceInputMultiPlugin_0", "sihc-soecadm-formplugin", new Object[0]));

            }
        }
    }

    private EntryGrid getEntryGrid() {
        return this.getControl("entryentity");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, "newentry")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (!operationResult.isSuccess()) {
                return;
            }
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("soecadm_announcef7", true, 0, true);

            // The current row count is passed to the list page as "alreadySelectRow".
            int alreadySelectRow = getEntryGrid().getEntryData().getDataEntitys().length;
            showParameter.setCustomParam("alreadySelectRow", alreadySelectRow);

            ListFilterParameter filterParameter = new ListFilterParameter();
            //关闭的单据不可下达
            filterParameter.getQFilters().add(new QFilter("activitystatus", "=", "0"));
            //在数据权限范围内
            final Object[] params = {RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_announce", "47150e89000000ac", Collections.<String, Object>emptyMap()};
            // The current user's data permission rule for the announcement entity is fetched. When
            // it is null, no permission filter is added.
            QFilter qFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", params);
            if (qFilter != null) {
                // Records whose "perpositionentity.adminorg" is 0 are added with OR, so they stay
                // selectable regardless of the permission rule.
                qFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
                filterParameter.getQFilters().add(qFilter);
            }

            // 明细中已有数据本次不能选择
            filterParameter.getQFilters().add(new QFilter("id", "not in", this.getModel().getDataEntity().getDynamicObjectCollection("entryentity").stream().map(dy -> dy.get("id")).collect(Collectors.toList())));
            // The list shows only open records that pass the permission filter and are not already
            // in the grid.
            showParameter.setListFilterParameter(filterParameter);

            // The action id must match the check in closedCallBack, which adds the picked rows.
            CloseCallBack closeCallBack = new CloseCallBack(this, "soecadm_announcef7");
            showParameter.setCloseCallBack(closeCallBack);

            this.getView().showForm(showParameter);
        }
        // Save and finish share one path, which runs the record operation only after the page's
        // own operation succeeded.
        if (HRStringUtils.equals(operateKey, "save")) {
            executeOperate(afterDoOperationEventArgs);
        }
        if (HRStringUtils.equals(operateKey, "finishannounce")) {
            executeOperate(afterDoOperationEventArgs);
        }
    }

    /**
     * Attachments are copied only when both the page operation and the operation on the
     * announcement records succeed.
     */
    private void executeOperate(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        if (!executeOperate(operate).isSuccess()) {
            return;
        }
        // 附件从上往下复制
        AttachmentPanel attachPanel = this.getControl("attachmentpanelap");
        // The panel data is read once and the same list is shared by every row's task.
        List<Map<String, Object>> attachmentDatas = attachPanel.getAttachmentData();
        for (DynamicObject entryRow : getEntryGrid().getEntryData().getDataEntitys()) {
            long id = entryRow.getLong("id");
            // Each grid row gets its own background task, which saves the panel's attachments as
            // temporary attachments on that record's "attachmentpanel", keyed by the row id.
            ThreadPools.executeOnce("InvestigationSolutionBillFinishOp.updateAttachment", new Runnable() {
                @Override
                public void run() {
                    Object pkValue = id;
                    Map<String, Object> attachmentMap = Maps.newHashMapWithExpectedSize(1);
                    attachmentMap.put("attachmentpanel", attachmentDatas);
                    String formId = "soecadm_announce";
                    String appId = EntityMetadataCache.getDataEntityType(formId).getAppId();
                    AttachmentServiceHelper.saveTempAttachments(formId, pkValue, appId, attachmentMap);
                }
            });
        }
    }


    /**
     * Loads the full records for the grid ids, copies the shared input fields onto each, runs the
     * operation on all of them in one call and reports the result to the parent page.
     */
    private OperationResult executeOperate(AbstractOperate operate) {
        DynamicObject[] announceDOArr = getInvokeOpAnnounceDOArr();
        DynamicObject curInputDyn = this.getModel().getDataEntity(true);
        for (DynamicObject row : announceDOArr) {

            row.set("announcedate", curInputDyn.get("announcedate"));
            row.set("announceper", curInputDyn.get("announceper"));
            row.set("announcesite", curInputDyn.get("announcesite"));
            row.set("announcecont", curInputDyn.get("announcecont"));

            // Interlocutor values are copied from the input entity after the four plain fields.
            InterlocutorHelper.setInterlocutorValue(row, curInputDyn);

            // 插件拦截执行
            PluginProxy<InputPageObjectTransferService> pluginProxy = PluginProxy.create(new InputPageObjectTransferService() {
            }, InputPageObjectTransferService.class, "kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService#transfer");
            pluginProxy.callReplaceIfPresent(service -> {
                service.transfer(this.getModel().getDataEntity(), row);
                return null;
            });
        }
        // 回写上个页面数据
        String operateKey = operate.getOperateKey();
        // Save becomes "input_save" for the record operation, while other keys such as
        // "finishannounce" pass through unchanged. The effective key is also the one reported to
        // the parent.
        if (HRStringUtils.equals("save", operateKey)) {
            operateKey = "input_save";
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate(operateKey, "soecadm_announce", announceDOArr, OperateOption.create());
        // The parent receives the operation result, the localized operation name and the key
        // actually executed.
        this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult, "operateName", operate.getOperateName().getLocaleValue(), "operateKey", operateKey));

        return operationResult;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "soecadm_announcef7")) {
            // Returns when the list closed with no selected rows, leaving the grid unchanged.
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isEmpty(listSelectedRows)) {
                return;
            }
            // Picked ids are re-queried, so only records still open are added, ordered newest
            // first.
            DynamicObject[] announceDOArr = getAnnounceDOArr(Arrays.asList(listSelectedRows.getPrimaryKeyValues()));
            updateEntry(announceDOArr);
            this.getView().updateView("entryentity");
        }
    }


    /**
     * Builds one value row per record holding id, fullname and fullnumber, and appends all of them
     * in one batch. The grid order follows the array order.
     */
    private void updateEntry(DynamicObject[] announceDOArr) {
        AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
        TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
        for (DynamicObject announceDO : announceDOArr) {
            tableValueSetter.addField("id", new Object[]{announceDO.get("id")}).addField("fullname", new Object[]{announceDO.get("fullname")}).addField("fullnumber", new Object[]{announceDO.get("fullnumber")});
        }
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
    }


    /**
     * Only open records are returned, that is, those with activity status "0", sorted by
     * createtime with the newest first.
     */
    private DynamicObject[] getAnnounceDOArr(List<Object> idList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_announce");
        String selectProperties = "id,fullname,fullnumber,announcertype,innerannouncer,outerannouncer,announcedate,createtime";
        QFilter idQFilter = new QFilter("id", "in", idList);
        QFilter statusQFilter = new QFilter("activitystatus", "=", "0");

        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(selectProperties, new QFilter[]{idQFilter, statusQFilter});
        return Arrays.stream(dynamicObjects).sorted(Collections.reverseOrder(Comparator.comparing(dy -> dy.getDate("createtime")))).toArray(DynamicObject[]::new);
    }

    private DynamicObject[] getInvokeOpAnnounceDOArr() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_announce");
        // Full records are loaded by the grid row ids because the operation and the field copy
        // work on complete objects, not on the three grid columns.
        return serviceHelper.loadDynamicObjectArray(Arrays.stream(getEntryGrid().getEntryData().getDataEntitys()).map(dy -> dy.get("id")).toArray());
    }

    private List<Object> getListSelectId() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object customParam = showParameter.getCustomParam(PARAM_KEY_ID);
        if (Objects.isNull(customParam)) {
            return Collections.emptyList();
        }
        return JSONObject.parseArray(String.valueOf(customParam)).toJavaList(Object.class);
    }

    public boolean hasPerm(String entityNumber, String permItem) {
        String appId = AppMetadataCache.getAppInfo("soecadm").getId();
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNumber, permItem);
    }


    @Override
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        // Only the "maintainattach" column reacts, opening attachment maintenance for the clicked
        // row's record and its "attachmentpanel".
        if (fieldKey.equals("maintainattach")) {
            SoeCadmMaintainAttachUtils.openForm(getView(), getEntryRowBillId(evt.getRow()), "soecadm_announce", "attachmentpanel");

        }

    }


    private Object getEntryRowBillId(int row) {
        // The event's row index addresses the grid's entity array directly.
        DynamicObject dataEntity = getEntryGrid().getEntryData().getDataEntitys()[row];
        return dataEntity.get("id");
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {


    }

    private String getUid(){
        StringBuilder uid = new StringBuilder("rc-upload-");
        uid.append(new Date().getTime());
        uid.append("-");
        SecureRandom secureRandom = new SecureRandom();
        int index = (int)(1 + Math.abs(secureRandom.nextInt(10)) * 10);
        uid.append(index);
        return uid.toString();
    }


}
