/*
 * Shows one interview arrangement on a card, filled from the bill list that the parent list passes
 * in, and returns save and complete to that parent list. The list arrives in the
 * "pendingIntConvoBills" custom parameter as a Base64-serialized list of bills, and only element 0
 * is used. beforeBindData copies that bill's header fields into the model, plus one entry row for
 * each interviewee. afterBindData then loads the bill's attachments into the panel. After a
 * successful donothing_save or donothing_complete, the card serializes its data entity and
 * attachment data into an OperateOption, narrows the parent list's selection to this bill, and has
 * the parent run single_save or single_complete.
 */
package kd.sihc.soecadm.formplugin.web.intconvo;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @class：IntConvoSinglePlugin
 * @desc： 面谈安排 -- 面谈安排卡片界面插件
 */
public class IntConvoSinglePlugin extends ConvoPersonComPlugin implements AttachmentCheck, IConfirmCallBack, UploadListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These click listeners are what make beforeClick fire for the cancel, ok and complete
        // buttons.
        this.addClickListeners(new String[]{"btncancel", "btnok", "btncomplete"});
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        // Registering the plugin as upload listener is what routes attachment removals to
        // afterRemove.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        // Each click overwrites the "btn" page-cache entry, so it always holds the key of the
        // latest clicked control.
        this.getView().getPageCache().put("btn", source.getKey());
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        //列表选中行数据
        String pendingIntConvoBillStr = (String) this.getView().getFormShowParameter().getCustomParam("pendingIntConvoBills");
        // Only element 0 is read from here on, so an empty list fails at get(0).
        List<DynamicObject> pendingIntConvoBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(pendingIntConvoBillStr);

        //将该记录作为单据数据绑定到模型
        this.getModel().setValue("intconvo", pendingIntConvoBills.get(0).getLong("id"));

        //单据面谈对象体数据获取
        DynamicObject convoPersonEntry = this.getModel().getDataEntity(true);

        //列表选中行面谈对象体数据获取
        DynamicObjectCollection singleCollection = pendingIntConvoBills.get(0).getDynamicObjectCollection("convopersonentry");
        // Collects the employee id from each entry row's inconvoperson, keeping the row order; a
        // row with no person would throw here.
        List<Long> empIdList = singleCollection.stream().map(single -> single.getDynamicObject("inconvoperson").getLong("id")).collect(Collectors.toList());
        // Maps each employee id to its empposorgrel id; an employee with no mapping gets null
        // written to its row below.
        Map<Long, Long> empposorgrelMapByEmpId = AppRemHRPIService.getEmpposorgrelMapByEmpId(empIdList);

        //将该记录的面谈对象体作为单据数据绑定到模型
        DynamicObjectCollection intConvoBillColl = convoPersonEntry.getDynamicObjectCollection("convopersonentry");
        // The index i assumes convopersonentry starts empty, so the row added by addNew on pass i
        // is row i; for example, three employees fill rows 0, 1 and 2.
        int i = 0;
        for (Long empId : empIdList) {
            intConvoBillColl.addNew();
            this.getModel().setValue("inconvoperson", empId, i);
            this.getModel().setValue("empposorgrel", empposorgrelMapByEmpId.get(empId), i);
            i++;
        }

        this.getModel().setValue("convodate", pendingIntConvoBills.get(0).getDate("convodate"));
        this.getModel().setValue("convoaddr", pendingIntConvoBills.get(0).getString("convoaddr"));
        this.getModel().setValue("convosm", pendingIntConvoBills.get(0).getString("convosm"));

        String perCategory = pendingIntConvoBills.get(0).getString("percategory");
        // The value is written only when it is not empty, so an empty source value leaves the
        // model's existing percategory untouched.
        if (ObjectUtils.isNotEmpty(perCategory)) {
            this.getModel().setValue("percategory", perCategory);
        }

        this.getModel().setValue("convoperson", pendingIntConvoBills.get(0).get("convoperson"));
        // Clearing the changed flag means none of the writes above count as unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //列表选中行数据
        String pendingIntConvoBillStr = (String) this.getView().getFormShowParameter().getCustomParam("pendingIntConvoBills");
        List<DynamicObject> pendingIntConvoBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(pendingIntConvoBillStr);

        //加载附件数据
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecadm_intconvo", pendingIntConvoBills.get(0).getLong("id"), "attachmentpanel");
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        attachmentPanel.bindData(attachments);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Clearing the changed flag before close keeps the close from being held up by a
            // changed-data check.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The attachment check may cancel any operation before it runs.
        attachmentUploadCheck(this.getView(), args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Without an operation result there is nothing to forward, so the method stops.
        if (Objects.isNull(operationResult)) {
            return;
        }
        if (operationResult.isSuccess()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("singleDataEntity", SerializationUtils.serializeToBase64(this.getModel().getDataEntity()));
            AttachmentPanel attachmentPanel = getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            String dataString = SerializationUtils.toJsonString(attachmentData);
            operateOption.setVariableValue("pop_attachment_data", dataString);

            // The parent view is cast to ListView, and its selection is replaced with this bill
            // alone, so the parent's operation acts only on it; this happens on any successful
            // operation, not only the two below.
            ListView parentView = (ListView) this.getView().getParentView();
            parentView.getSelectedRows().clear();
            parentView.getSelectedRows().add(new ListSelectedRow(this.getModel().getValue("intconvo")));
            // Only these two keys are forwarded; other successful operations just change the
            // parent's selection.
            if ("donothing_save".equals(operateKey)) {
                this.getView().getParentView().invokeOperation("single_save", operateOption);
            } else if ("donothing_complete".equals(operateKey)) {
                this.getView().getParentView().invokeOperation("single_complete", operateOption);
            }
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);

        //列表选中行数据
        String pendingIntConvoBillStr = (String) this.getView().getFormShowParameter().getCustomParam("pendingIntConvoBills");
        List<DynamicObject> pendingIntConvoBills = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(pendingIntConvoBillStr);
        Long id = pendingIntConvoBills.get(0).getLong("id");

        //根据被删除附件的uid删除单据上的附件
        Object[] urls = evt.getUrls();
        // Only the first removed entry is read, and the stored attachment is deleted only when
        // that entry carries a "uid".
        if (((LinkedHashMap) urls[0]).containsKey("uid")) {
            Object uid = ((LinkedHashMap) urls[0]).get("uid");
            AttachmentServiceHelper.remove("soecadm_intconvo", id, uid);
        }
    }
}
