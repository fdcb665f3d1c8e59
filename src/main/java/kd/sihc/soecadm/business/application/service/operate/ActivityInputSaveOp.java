package kd.sihc.soecadm.business.application.service.operate;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService;
import kd.sihc.soecadm.business.util.InterlocutorHelper;

/**
 * 活动单据（任职谈话、廉洁谈话、离任审计）的列表保存、完成操作：把填写页面的数据和附件写到每张单据上。
 * 填写页面的数据放在操作参数里（任职谈话 inpconvo，离任审计 inpoutaudit，廉洁谈话 singleDataEntity / batchDataEntity），
 * 附件在 pop_attachment_data。只处理待处理（activitystatus 为 0）的单据，完成操作（操作标识含 compl）把单据置为已完成。
 */
public class ActivityInputSaveOp extends AbstractOperationServicePlugIn {

    private static final String[] INPUT_VARIABLES = {"inpconvo", "inpoutaudit", "singleDataEntity", "batchDataEntity"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject inputObj = getInputObj();
        if (inputObj == null) {
            return;
        }
        String attachData = getOption().getVariableValue("pop_attachment_data", null);
        boolean complete = e.getOperationKey().contains("compl");
        for (DynamicObject bill : e.getDataEntities()) {
            if (!"0".equals(bill.getString("activitystatus"))) {
                continue;
            }
            for (IDataEntityProperty prop : inputObj.getDataEntityType().getProperties()) {
                String name = prop.getName();
                // 分录只写谈话人分录，id 不写
                if ("id".equals(name) || prop instanceof DynamicCollectionProperty || !bill.containsProperty(name)) {
                    continue;
                }
                bill.set(name, inputObj.get(name));
            }
            if (inputObj.containsProperty("convopersonentry")) {
                InterlocutorHelper.setInterlocutorValue(bill, inputObj);
            }
            PluginProxy.create(new InputPageObjectTransferService() {
            }, InputPageObjectTransferService.class, "kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService#transfer")
                .callReplaceIfPresent(service -> {
                    service.transfer(inputObj, bill);
                    return null;
                });
            if (complete) {
                bill.set("activitystatus", "2");
            }
            if (attachData != null) {
                List<Map<String, Object>> attachments = (List) JSONArray.parseArray(attachData, Map.class);
                AttachmentServiceHelper.upload(bill.getDataEntityType().getName(), bill.getPkValue(), "attachmentpanel",
                    attachments);
            }
        }
    }

    private DynamicObject getInputObj() {
        for (String variable : INPUT_VARIABLES) {
            String value = getOption().getVariableValue(variable, null);
            if (value != null) {
                return (DynamicObject) SerializationUtils.deSerializeFromBase64(value);
            }
        }
        return null;
    }
}
