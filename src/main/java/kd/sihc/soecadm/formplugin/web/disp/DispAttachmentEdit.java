/*
 * Binds the two attachment panels "attachmentpanelapn" and "attachmentpanelap" for a disposition
 * batch. The batch id comes from the custom parameter "paramDispBatchId", and the batch is loaded
 * through DispBatchQueryService. Its outmsgoa flag decides which entity number the attachments are
 * read under: "soecadm_dispbatchoa" when true, "soecadm_dispbatchnooa" when false. The same two
 * panel keys are used in both cases.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soecadm.business.queryservice.disp.DispBatchQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * 批文附件
 */
public class DispAttachmentEdit extends HRDataBaseEdit {

    /**
     * Obtained once per plugin instance and reused on every bind.
     */
    private final DispBatchQueryService dispBatchQueryService = ServiceFactory.getService(DispBatchQueryService.class);

    @Override
    public void afterBindData(final EventObject args) {
        super.afterBindData(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without custom parameters, both panels are left unbound.
        if (customParams.isEmpty()) {
            return;
        }

        // The parameter is cast straight to Long, so the caller must pass the id as a Long.
        Long dispBatchId = (Long) customParams.get("paramDispBatchId");
        // 1.处分批次单，是/否关联OA
        DynamicObject dispBatchIdResult = dispBatchQueryService.queryDispBatchById(dispBatchId);
        // A missing batch, or one without the outmsgoa property, also leaves both panels unbound.
        if (HRObjectUtils.isEmpty(dispBatchIdResult) || !dispBatchIdResult.containsProperty("outmsgoa")) {
            return;
        }
        // For example, a batch with outmsgoa false shows the attachments stored under
        // "soecadm_dispbatchnooa".
        boolean flag = dispBatchIdResult.getBoolean("outmsgoa");

        // 2.不关联，则直接绑定 "附件上传"
        if (!flag) {
            // 申请NO
            List<Map<String, Object>> attachmentPanelApn = AttachmentServiceHelper.getAttachments("soecadm_dispbatchnooa",
                dispBatchId, "attachmentpanelapn");
            AttachmentPanel panelN = this.getControl("attachmentpanelapn");
            panelN.bindData(attachmentPanelApn);

            // 批文NO
            List<Map<String, Object>> attachmentPanelAp = AttachmentServiceHelper.getAttachments("soecadm_dispbatchnooa",
                    dispBatchId, "attachmentpanelap");
            AttachmentPanel panel = this.getControl("attachmentpanelap");
            panel.bindData(attachmentPanelAp);
        } else {
        // 3.关联，则直接绑定 "申请附件" & "审批附件"
            // 申请
            List<Map<String, Object>> attachmentPanelApn = AttachmentServiceHelper.getAttachments("soecadm_dispbatchoa",
                dispBatchId, "attachmentpanelapn");
            AttachmentPanel panelN = this.getControl("attachmentpanelapn");
            panelN.bindData(attachmentPanelApn);

            // 批文
            List<Map<String, Object>> attachmentPanelAp = AttachmentServiceHelper.getAttachments("soecadm_dispbatchoa",
                    dispBatchId, "attachmentpanelap");
            AttachmentPanel panel = this.getControl("attachmentpanelap");
            panel.bindData(attachmentPanelAp);
        }
    }
}
