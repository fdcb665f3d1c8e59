/*
 * Form for entering the conclusion of one motion, opened from the list with a Base64
 * pendingMotionBills custom parameter. Before binding, it copies the fields of the first pending
 * bill into the model. After binding, it shows that bill's stored attachments from two panels of
 * soecadm_motion. After a successful operation, it packs the model entity and both panels'
 * attachment data into an OperateOption and narrows the parent list's selection to this motion.
 * For donothing_save or donothing_complete it then runs single_save or single_complete on the
 * parent list. Removing an attachment deletes it from the stored bill at once.
 */
package kd.sihc.soecadm.formplugin.web.motion;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 录入动议结论-单条
 */
public class MotionSinglePlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        // Both panels are registered so that afterRemove hears removals from either one.
        AttachmentPanel attachmentPanel = (AttachmentPanel)getControl("meetingattachmentpanel");
        AttachmentPanel recomAttachmentPanel = (AttachmentPanel)getControl("recommendattachmentpanel");
        attachmentPanel.addUploadListener(this);
        recomAttachmentPanel.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        String pendingMotionBillStr = (String) getView().getFormShowParameter().getCustomParam("pendingMotionBills");
        // The list is deserialized again in each handler because nothing caches it. It must hold
        // at least one bill, since only element 0 is read.
        List<DynamicObject> pendingMotionBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(pendingMotionBillStr);

        // The motion field holds the bill id, which afterDoOperation later uses to select this row
        // in the parent list.
        getModel().setValue("motion",pendingMotionBills.get(0).getLong("id"));
        getModel().setValue("meetingtheme",pendingMotionBills.get(0).getString("meetingtheme"));
        getModel().setValue("meetingdate",pendingMotionBills.get(0).getDate("meetingdate"));
        getModel().setValue("participant",pendingMotionBills.get(0).getDynamicObjectCollection("participant"));
        getModel().setValue("agreedate",pendingMotionBills.get(0).getDate("agreedate"));
        getModel().setValue("motionconclusion",pendingMotionBills.get(0).getString("motionconclusion"));
        getModel().setValue("motionopinion",pendingMotionBills.get(0).getString("motionopinion"));
        getModel().setValue("recommedsrc",pendingMotionBills.get(0).getDynamicObject("recommedsrc"));
        getModel().setValue("reference",pendingMotionBills.get(0).getString("reference"));
        getModel().setValue("recommendreason",pendingMotionBills.get(0).getString("recommendreason"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String pendingMotionBillStr = (String) getView().getFormShowParameter().getCustomParam("pendingMotionBills");
        List<DynamicObject> pendingMotionBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(pendingMotionBillStr);

        // 绑定会议附件和推荐附件
        List<Map<String, Object>> attachments = AttachmentServiceHelper
                .getAttachments("soecadm_motion", pendingMotionBills.get(0).getLong("id"),
                        "meetingattachmentpanel",false);
        List<Map<String, Object>> recommendAttachments = AttachmentServiceHelper
                .getAttachments("soecadm_motion", pendingMotionBills.get(0).getLong("id"),
                        "recommendattachmentpanel",false);
        AttachmentPanel meetAttachmentPanel = (AttachmentPanel) getControl("meetingattachmentpanel");
        AttachmentPanel recomAttachmentPanel = (AttachmentPanel)getControl("recommendattachmentpanel");
        meetAttachmentPanel.bindData(attachments);
        recomAttachmentPanel.bindData(recommendAttachments);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // After a failed operation nothing is sent to the parent list.
        if(operationResult.isSuccess()){
            OperateOption operateOption = OperateOption.create();
            // singleDataEntity carries the whole edited model entity to the parent operation as a
            // Base64 string.
            operateOption.setVariableValue("singleDataEntity",SerializationUtils.serializeToBase64(getModel().getDataEntity()));
            AttachmentPanel meetingAttachmentPanel = (AttachmentPanel)getControl("meetingattachmentpanel");
            operateOption.setVariableValue("meetingattachmentpanel",SerializationUtils.serializeToBase64(meetingAttachmentPanel.getAttachmentData()));
            AttachmentPanel recommendAttachmentPanel = (AttachmentPanel)getControl("recommendattachmentpanel");
            operateOption.setVariableValue("recommendattachmentpanel",SerializationUtils.serializeToBase64(recommendAttachmentPanel.getAttachmentData()));
            // The cast requires the form to have been opened from a list view.
            ListView parentView = (ListView)getView().getParentView();
            // The selection is cleared and replaced with this single motion, so the parent's
            // operation acts on this bill alone.
            parentView.getSelectedRows().clear();
            parentView.getSelectedRows().add(new ListSelectedRow(getModel().getValue("motion")));
            // Any other successful operation key still builds the options and resets the parent
            // selection, but invokes nothing.
            if("donothing_save".equals(operateKey)){
                getView().getParentView().invokeOperation("single_save", operateOption);
            }
            else if("donothing_complete".equals(operateKey)){
                getView().getParentView().invokeOperation("single_complete", operateOption);
            }
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);

        String pendingIntConvoBillStr = (String) getView().getFormShowParameter().getCustomParam("pendingMotionBills");
        List<DynamicObject> pendingIntConvoBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(pendingIntConvoBillStr);
        // The id of the pending bill tells AttachmentServiceHelper.remove which stored bill loses
        // the attachment.
        Long id = pendingIntConvoBills.get(0).getLong("id");
        Object[] urls = evt.getUrls();
        // Only the first entry of getUrls is read, and it is removed from storage only when it
        // carries a uid key.
        if(((LinkedHashMap)urls[0]).containsKey("uid")) {
            Object uid = ((LinkedHashMap) urls[0]).get("uid");
            AttachmentServiceHelper.remove("soecadm_motion",id,uid);
        }

    }
}
