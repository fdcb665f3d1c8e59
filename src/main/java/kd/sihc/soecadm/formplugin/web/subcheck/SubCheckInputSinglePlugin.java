/*
 * Runs a pop-up form where check results are entered for a single record. Before binding, it
 * copies four check fields from the record with the first "successPkIds" id in the "form_id"
 * entity. After binding, when there is exactly one id and opKey is mapped, it shows that record's
 * existing attachments. Removing an attachment from the panel also removes it from that record.
 * After a successful operation, the form data and the current attachment list are serialized into
 * options and handed to the parent view's operation.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soebs.common.util.OperateResultRecordLog;
import kd.sihc.soecadm.business.application.service.subcheck.form.SubCheckCommonApplicationService;
import kd.sihc.soecadm.business.domain.repository.common.CommonRepository;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;

public class SubCheckInputSinglePlugin extends HRDynamicFormBasePlugin implements AttachmentCheck, OperateResultRecordLog, UploadListener {




    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        // The upload listener is needed so that afterRemove runs when an attachment is removed
        // from the panel.
        final AttachmentPanel panel = this.getControl("attachmentpanelap");
        panel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object successPkIds = customParams.get("successPkIds");
        // The instanceof test also skips a missing "successPkIds".
        if (successPkIds instanceof List) {
            List<Long> successPkIdList = (List<Long>) successPkIds;
            String opKey = (String) customParams.get("opKey");
            // Existing attachments are shown only for exactly one record whose opKey maps to an
            // entity in IMMUTABLE_MAP.
            if (successPkIdList.size() == 1 && SubCheckCommonApplicationService.IMMUTABLE_MAP.containsKey(opKey)) {

                String formId = SubCheckCommonApplicationService.IMMUTABLE_MAP.get(opKey);

                // The mapped value is the record's entity, and attachments are read from that
                // record's "attachmentpanelap".
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formId, successPkIdList.get(0), "attachmentpanelap");

                final AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
                attachmentPanel.bindData(attachments);

            }
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Expects "successPkIds" to hold at least one id and "form_id" to name the entity, since
        // the first id is read without a check.
        List<Long> idList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("successPkIds");
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("form_id");

        DynamicObject subCheck = CommonRepository.selectById(idList.get(0), formId);
        this.getModel().setValue("verdate", subCheck.get("verdate"));
        this.getModel().setValue("verifier", subCheck.get("verifier"));
        this.getModel().setValue("conobs", subCheck.get("conobs"));
        this.getModel().setValue("versitexplan", subCheck.get("versitexplan"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final AbstractOperate operate = (AbstractOperate) args.getSource();
        // Failures are logged before the success test, so an unsuccessful operation only records
        // its log.
        recordFailLog(args, operate, this.getView());
        String operateKey = args.getOperateKey();
        if (args.getOperationResult().isSuccess()) {

            final AttachmentPanel panel = this.getControl("attachmentpanelap");
            // The panel's attachment list is sent as JSON alongside the form data, with
            // "datacount" "1", so the parent can handle both together.
            final List<Map<String, Object>> attachmentData = panel.getAttachmentData();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("datacount", "1");
            operateOption.setVariableValue("pop_data_entity", DataEntitySerializer.serializerToString(dataEntity));
            operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(attachmentData));
            operateOption.setVariableValue("op_is_pop", "1");

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String opKey = (String) formShowParameter.getCustomParam("opKey");
            // A save runs the parent's opKey operation; any other successful operation runs
            // "completeverifiy_nm".
            if ("save".equals(operateKey)) {
                this.getView().getParentView().invokeOperation(opKey,operateOption);
            } else {
                this.getView().getParentView().invokeOperation("completeverifiy_nm", operateOption);
            }

        }

    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object successPkIds = customParams.get("successPkIds");
        if(successPkIds instanceof List){
            List<Long> successPkIdList =(List<Long>) successPkIds;
            String opKey = (String) customParams.get("opKey");
            if(successPkIdList.size()==1) {
                if (SubCheckCommonApplicationService.IMMUTABLE_MAP.containsKey(opKey)) {
                    String formId = SubCheckCommonApplicationService.IMMUTABLE_MAP.get(opKey);
                    Object[] urls = evt.getUrls();
                    // Only the first removed entry is examined; if it carries a "uid", that
                    // attachment is removed from the record with the first id in the mapped
                    // entity.
                    if (((LinkedHashMap) urls[0]).containsKey("uid")) {
                        Object uid = ((LinkedHashMap) urls[0]).get("uid");
                        AttachmentServiceHelper.remove(formId,successPkIdList.get(0),uid);
                    }
                }
            }
        }

    }
}
