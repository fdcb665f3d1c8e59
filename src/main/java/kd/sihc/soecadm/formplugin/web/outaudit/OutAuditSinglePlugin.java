/*
 * Drives a popup for one out-audit record whose Long id comes in custom parameter "outaudit_id".
 * Before binding, it copies the stored record's fields into the model and adds one
 * convopersonentry row per interviewee, with that person's empposorgrel, then clears the changed
 * flag. After binding, it loads the record's attachments into the panel, and removing a file from
 * the panel deletes it from the record at once. After a successful operation, it selects the
 * record in the parent list, forwards the mapped single operation with the serialized form and
 * attachment JSON, and closes.
 */
package kd.sihc.soecadm.formplugin.web.outaudit;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.queryservice.outaudit.impl.OutAuditQueryService;
import kd.sihc.soecadm.common.enums.outaudit.OutAuditOperateEnum;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

import org.apache.commons.lang3.ObjectUtils;

public class OutAuditSinglePlugin extends ConvoPersonComPlugin implements UploadListener {

    private static final OutAuditQueryService outAuditQueryService = new OutAuditQueryService();

    /**
     * Maps the button keys to the single-record operation keys invoked on the parent list.
     */
    private static final Map<String, String> OPERATE_MAP = Maps.newHashMapWithExpectedSize(16);

    static {
        OPERATE_MAP.put(OutAuditOperateEnum.BTN_SAVE.getCode(), OutAuditOperateEnum.SINGLE_SAVE.getCode());
        OPERATE_MAP.put(OutAuditOperateEnum.BTN_COMPL.getCode(), OutAuditOperateEnum.SINGLE_COMPL.getCode());
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        // Registering this plugin as upload listener is what makes afterRemove fire when a file is
        // removed.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        setValueHandle();
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Here the custom parameter must be a Long, unlike the comma-separated string the batch
        // popup parses.
        Long outAuditId = (Long) this.getView().getFormShowParameter().getCustomParam("outaudit_id");
        // Reads the files stored under the record's "attachmentpanel" and shows them in this
        // form's "attachmentpanelap" panel.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecadm_outaudit",
                outAuditId, "attachmentpanel");
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        attachmentPanel.bindData(attachments);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        Long outAuditId = (Long) this.getView().getFormShowParameter().getCustomParam("outaudit_id");
        Object[] urls = evt.getUrls();
        // Only the first removed entry is checked, and it is deleted only when it carries a "uid".
        if (((LinkedHashMap) urls[0]).containsKey("uid")) {
            Object uid = ((LinkedHashMap) urls[0]).get("uid");
            // The deletion is persisted immediately rather than at save.
            AttachmentServiceHelper.remove("soecadm_outaudit", outAuditId, uid);
        }
    }


    /**
     * 单据操作完成后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            // A failed operation leaves the popup open.
            operateHandle(args);
        }
    }

    private void operateHandle(AfterDoOperationEventArgs args) {
        ListView parentView = (ListView) this.getView().getParentView();
        OperateOption operateOption = OperateOption.create();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 传递弹窗数据
        operateOption.setVariableValue("inpoutaudit", SerializationUtils.serializeToBase64(dataEntity));
        parentView.getSelectedRows().clear();
        // 在父列表中选中当前离任审计
        parentView.getSelectedRows().add(new ListSelectedRow(dataEntity.getLong("outauditid")));

        Optional.ofNullable(OPERATE_MAP.get(args.getOperateKey())).ifPresent(operate -> {
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            // 附件数据
            operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(attachmentData));
            parentView.invokeOperation(operate, operateOption);
        });
        // The popup closes after every successful operation, whether or not its key is mapped.
        this.getView().close();
    }


    private void setValueHandle() {
        Long outAuditId = (Long) this.getView().getFormShowParameter().getCustomParam("outaudit_id");
        DynamicObject outAudit = outAuditQueryService.getOutAuditById(outAuditId);
        // Copies the id and the editable fields from the stored record into the form model.
        this.getModel().setValue("outauditid", outAuditId);
        this.getModel().setValue("outdate", outAudit.get("outdate"));
        this.getModel().setValue("auditenddate", outAudit.get("auditenddate"));
        this.getModel().setValue("auditleader", outAudit.get("auditleader"));
        this.getModel().setValue("opinion", outAudit.get("opinion"));
        this.getModel().setValue("feedback", outAudit.get("feedback"));
        String perCategory = outAudit.getString("percategory");
        // percategory is set only when non-empty, so an empty stored value leaves the form default
        // untouched.
        if (ObjectUtils.isNotEmpty(perCategory)) {
            this.getModel().setValue("percategory", perCategory);
        }
        DynamicObject convoPersonEntry = this.getModel().getDataEntity(true);
        DynamicObjectCollection singleCollection = outAudit.getDynamicObjectCollection("convopersonentry");
        // 被谈话人ID
        List<Long> empIdList = singleCollection.stream().map(single -> single.getDynamicObject("inconvoperson")
                .getLong("id")).collect(Collectors.toList());
        // Fetches every employee's empposorgrel in one call; an employee missing from the map gets
        // null.
        Map<Long, Long> empposorgrelMapByEmpId = AppRemHRPIService.getEmpposorgrelMapByEmpId(empIdList);
        DynamicObjectCollection intConvoBillColl = convoPersonEntry.getDynamicObjectCollection("convopersonentry");
        int i = 0;
        for (Long empId : empIdList) {
            // addNew appends a row, and index i addresses it only if the entry starts empty; for
            // example, two employees fill rows 0 and 1.
            intConvoBillColl.addNew();
            // 被谈话人及其任职经历
            this.getModel().setValue("inconvoperson", empId, i);
            this.getModel().setValue("empposorgrel", empposorgrelMapByEmpId.get(empId), i);
            i++;
        }
        // 重置数据变更标记
        this.getModel().setDataChanged(false);
    }
}
