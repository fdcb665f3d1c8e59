/*
 * Copies what a user filled on an input page onto every selected activity bill during the
 * operation's transaction. getInputObj takes the first serialized page found among the operation
 * variables, and getAttachments builds the file map by panel once for the whole operation. For
 * each pending bill the head values are copied, then the matching motion row, the talker entry and
 * any extension transfer; a completion sets the status last, and the files are saved to the bill.
 * Without a page nothing is changed, not even attachments.
 */
package kd.sihc.soecadm.business.application.service.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService;
import kd.sihc.soecadm.business.util.InterlocutorHelper;

/**
 * 活动单据（任职谈话、廉洁谈话、离任审计）的列表保存、完成操作：把填写页面的数据和附件写到每张单据上。
 * 填写页面的数据放在操作参数里（任职谈话 inpconvo，离任审计 inpoutaudit，廉洁谈话 singleDataEntity / batchDataEntity），
 * 附件在 pop_attachment_data，动议的填写页面按附件面板传（meetingattachmentpanel、recommendattachmentpanel）；附件先转存到文件服务。
 * 动议批量页面的结论等在分录行上，按行的 motion（单据ID）写到对应单据。
 * 只处理待处理（activitystatus 为 0）的单据，完成操作（操作标识含 compl）把单据置为已完成。
 */
public class ActivityInputSaveOp extends AbstractOperationServicePlugIn {

    /**
     * The order matters: the first variable that is present is the page used.
     */
    private static final String[] INPUT_VARIABLES = {"inpconvo", "inpoutaudit", "singleDataEntity", "batchDataEntity"};

    /**
     * When either motion panel is passed, pop_attachment_data is ignored.
     */
    private static final String[] ATTACH_PANELS = {"meetingattachmentpanel", "recommendattachmentpanel"};

    /**
     * These are copied from the entry row whose motion equals the bill id.
     */
    private static final String[] MOTION_ROW_PROPS =
        {"motionconclusion", "motionopinion", "recommedsrc", "reference", "recommendreason"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject inputObj = getInputObj();
        if (inputObj == null) {
            return;
        }
        Map<String, Object> panels = getAttachments();
        // For example, an operation key "complete" contains "compl" and marks bills finished;
        // "save" does not.
        boolean complete = e.getOperationKey().contains("compl");
        for (DynamicObject bill : e.getDataEntities()) {
            if (!"0".equals(bill.getString("activitystatus"))) {
                continue;
            }
            for (IDataEntityProperty prop : inputObj.getDataEntityType().getProperties()) {
                String name = prop.getName();
                // 分录只写谈话人分录，id 不写；多选基础资料照写
                if ("id".equals(name) || prop instanceof DynamicCollectionProperty && !(prop instanceof MulBasedataProp)
                    || !bill.containsProperty(name)) {
                    continue;
                }
                // The page value replaces the bill's, so a field left empty on the page clears it
                // on the bill.
                bill.set(name, inputObj.get(name));
            }
            if (inputObj.containsProperty("entryentity")) {
                for (DynamicObject row : inputObj.getDynamicObjectCollection("entryentity")) {
                    // Rows without a motion field are skipped; if several rows match one bill, the
                    // last one wins.
                    if (row.containsProperty("motion") && row.getLong("motion") == bill.getLong("id")) {
                        for (String prop : MOTION_ROW_PROPS) {
                            bill.set(prop, row.get(prop));
                        }
                    }
                }
            }
            if (inputObj.containsProperty("convopersonentry")) {
                InterlocutorHelper.setInterlocutorValue(bill, inputObj);
            }
            // If an extension is registered for this point, its transfer runs after the standard
            // copy and can set further fields from the page on the bill.
            PluginProxy.create(new InputPageObjectTransferService() {
            }, InputPageObjectTransferService.class, "kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService#transfer")
                .callReplaceIfPresent(service -> {
                    service.transfer(inputObj, bill);
                    return null;
                });
            if (complete) {
                // This is set after all copying, so a page value for activitystatus cannot undo
                // the completion.
                bill.set("activitystatus", "2");
            }
            // Every bill receives the same panel map of temporary files.
            AttachmentServiceHelper.saveTempAttachments(bill.getDataEntityType().getName(), bill.getPkValue(), "soecadm",
                panels);
        }
    }

    /** The files by panel: the motion pages pass each panel's files, the other pages pop_attachment_data. */
    private Map<String, Object> getAttachments() {
        Map<String, Object> panels = new LinkedHashMap<>();
        for (String panel : ATTACH_PANELS) {
            String value = getOption().getVariableValue(panel, null);
            if (value != null) {
                // Panel values are Base64-serialized objects and are stored under their own panel
                // keys.
                panels.put(panel, SerializationUtils.deSerializeFromBase64(value));
            }
        }
        String attachData = getOption().getVariableValue("pop_attachment_data", null);
        if (panels.isEmpty() && attachData != null) {
            // This fallback is used only when no motion panel was passed; the JSON array becomes
            // the file list of attachmentpanel.
            panels.put("attachmentpanel", JSONArray.parseArray(attachData, Map.class));
        }
        return panels;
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
