/*
 * Drives a popup for filling in one talk record, identified by the "convo_id" custom parameter.
 * Before binding, it copies the talk's people, date, place, description, category and talker into
 * the model and marks the model unchanged. After binding, it loads the talk's stored attachments
 * into the panel. Removing an uploaded file deletes it from the talk record. A successful
 * operation serializes the model, selects only this talk on the parent list, runs the mapped
 * single save or complete there with the panel's attachment data, and closes the popup.
 */
package kd.sihc.soecadm.formplugin.web.convo;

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
import kd.sihc.soecadm.business.queryservice.convo.IConvoQueryService;
import kd.sihc.soecadm.business.queryservice.convo.impl.ConvoQueryService;
import kd.sihc.soecadm.common.enums.convo.ConvoOperateEnum;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 * <p> 功能描述 填写任职谈话Plugin
 */
public class InpConvoSinglePlugin extends ConvoPersonComPlugin implements UploadListener {

    private static final IConvoQueryService convoQueryService = new ConvoQueryService();

    /**
     * Maps the save and complete button codes to the single-person operations run on the parent
     * list.
     */
    private static final Map<String, String> OPERATE_MAP =
            Maps.newHashMapWithExpectedSize(16);

    static {
        OPERATE_MAP.put(ConvoOperateEnum.BTN_SAVE.getCode(), ConvoOperateEnum.SINGLE_SAVE.getCode());
        OPERATE_MAP.put(ConvoOperateEnum.BTN_COMPL.getCode(), ConvoOperateEnum.SINGLE_COMPL.getCode());
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachPanel = this.getControl("attachmentpanelap");
        attachPanel.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        //设置初始值
        setValueHandle();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Here "convo_id" is read as a Long, not as the comma-separated string the multi-person
        // popup parses.
        Long convoId = (Long) this.getView().getFormShowParameter().getCustomParam("convo_id");
        // Shows the attachments already stored on the talk record's "attachmentpanel" panel.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
                "soecadm_convo", convoId, "attachmentpanel");
        AttachmentPanel attachPanel = this.getControl("attachmentpanelap");
        attachPanel.bindData(attachments);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        //成功
        if (operationResult.isSuccess()) {
            operateHandle(args);
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        Long convoId = (Long) this.getView().getFormShowParameter().getCustomParam("convo_id");
        Object[] urls = evt.getUrls();
        // Only the first entry of the removed urls is examined, and it is removed from the talk
        // record only when it carries a "uid".
        if ((((LinkedHashMap) urls[0]).containsKey("uid"))) {
            Object uid = ((LinkedHashMap) urls[0]).get("uid");
            AttachmentServiceHelper.remove("soecadm_convo", convoId, uid);
        }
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
        DynamicObject dataEntity = this.getModel().getDataEntity();
        operateOption.setVariableValue("inpconvo",
                SerializationUtils.serializeToBase64(dataEntity));
        // The parent selection is reduced to this one talk, so the parent operation acts on it
        // alone.
        parentView.getSelectedRows().clear();
        parentView.getSelectedRows()
                .add(new ListSelectedRow(dataEntity.getLong("convoid")));
        // An unmapped operate key skips the parent operation, but the popup still closes below.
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
        // Closes after every successful operation, unlike the multi-person popup, which stays open
        // for the attachment operation.
        this.getView().close();
    }

    /**
     * 设置初始值
     */
    private void setValueHandle() {
        Long convoId = (Long) this.getView().getFormShowParameter().getCustomParam("convo_id");
        DynamicObject convo = convoQueryService.getConvoById(convoId);
        this.getModel().setValue("convoid", convoId);
        DynamicObject convoPersonEntry = this.getModel().getDataEntity(true);
        DynamicObjectCollection singleCollection = convo.getDynamicObjectCollection("convopersonentry");

        // Collects one employee id per talker entry, in entry order, so the loop below fills new
        // row i with the i-th employee.
        List<Long> empIdList = singleCollection.stream()
                .map(single -> single.getDynamicObject("inconvoperson").getLong("id"))
                .collect(Collectors.toList());

        // Maps an employee id to its position-relation id. An employee missing from the map gets a
        // null empposorgrel on its row.
        Map<Long, Long> empposorgrelMapByEmpId = AppRemHRPIService.getEmpposorgrelMapByEmpId(empIdList);

        DynamicObjectCollection intConvoBillColl =
                convoPersonEntry.getDynamicObjectCollection("convopersonentry");
        // i tracks the row just created by addNew; for example, the second employee is written to
        // row 1.
        int i = 0;
        for (Long empId : empIdList) {
            //添加行数据
            intConvoBillColl.addNew();
            //被谈话人
            this.getModel().setValue("inconvoperson", empId, i);
            //人员信息id
            this.getModel().setValue("empposorgrel", empposorgrelMapByEmpId.get(empId), i);
            i++;
        }
        //谈话日期
        this.getModel().setValue("convodate", convo.getDate("convodate"));
        //谈话地点
        this.getModel().setValue("convoaddr", convo.getString("convoaddr"));
        //简单说明
        this.getModel().setValue("convosm", convo.getString("convosm"));
        //任免类别
        String perCategory = convo.getString("percategory");
        // 如果成功拿到参数值就给默认值
        if (ObjectUtils.isNotEmpty(perCategory)) {
            // The category is written only when it is non-empty, so an empty source value leaves
            // the field's default in place.
            this.getModel().setValue("percategory", perCategory);
        }
        //谈话人
        this.getModel().setValue("convoperson", convo.get("convoperson"));
        //设置数据未改变
        this.getModel().setDataChanged(false);
    }
}
