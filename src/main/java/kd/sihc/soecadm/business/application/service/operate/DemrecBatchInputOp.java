/*
 * Applies the batch-input page of democratic recommendation to every pending bill in the save or
 * completion transaction. The page and the meeting file list are deserialized once. For each bill
 * the meeting head fields are copied, then copyRow picks the bill's own row from each of the three
 * result entries. Each file is then copied to the file service under that bill, so every bill gets
 * its own URL before upload. Without the page nothing is changed.
 */
package kd.sihc.soecadm.business.application.service.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 民主推荐批量录入的暂存、完成操作：批量录入页面（操作参数 batchDataEntity）的会议信息写到每张单据上，
 * 推荐结果、会议得票、谈话得票按分录行中的单据ID写到对应单据；会议附件（操作参数 meetingattachmentpanel）上传到每张单据。
 * 只处理待处理（activitystatus 为 0）的单据。
 */
public class DemrecBatchInputOp extends AbstractOperationServicePlugIn {

    /**
     * These meeting fields are copied unchanged from the page to every pending bill.
     */
    private static final String[] HEAD_PROPS =
        {"demrectypemeet", "demrectypetalk", "meetingtheme", "meetingdate", "meetinglocation", "meetingpernum"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String batchData = getOption().getVariableValue("batchDataEntity", null);
        if (batchData == null) {
            return;
        }
        DynamicObject input = (DynamicObject) SerializationUtils.deSerializeFromBase64(batchData);
        String meetAttach = getOption().getVariableValue("meetingattachmentpanel", null);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> meetFiles = meetAttach == null ? Collections.emptyList()
            : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(meetAttach);
        for (DynamicObject bill : e.getDataEntities()) {
            if (!"0".equals(bill.getString("activitystatus"))) {
                continue;
            }
            for (String prop : HEAD_PROPS) {
                bill.set(prop, input.get(prop));
            }
            // Each entry has its own bill-id column: resdemrec, meetdemrec and talkdemrec.
            copyRow(input, "resentryentity", "resdemrec", bill, "conclusion", "opinion");
            copyRow(input, "meetentryentity", "meetdemrec", bill, "meetingrecnum", "meetingrecper");
            copyRow(input, "talkentryentity", "talkdemrec", bill, "talkpernum", "talkrecnum", "talkrecper");
            List<Map<String, Object>> files = new ArrayList<>(meetFiles.size());
            for (Map<String, Object> file : meetFiles) {
                // The shared file map is copied so that one bill's URL does not overwrite the
                // entry used for the next bill.
                Map<String, Object> copy = new HashMap<>(file);
                copy.put("url", AttachmentServiceHelper.saveTempToFileService(String.valueOf(file.get("url")), "soecadm",
                    "soecadm_demrec", bill.getPkValue(), String.valueOf(file.get("name"))));
                files.add(copy);
            }
            AttachmentServiceHelper.upload("soecadm_demrec", bill.getPkValue(), "meetingattachmentpanel", files);
        }
    }

    /** The values of the entry row that belongs to the bill (billKey holds the bill id). */
    private static void copyRow(DynamicObject input, String entry, String billKey, DynamicObject bill,
        String... props) {
        for (DynamicObject row : input.getDynamicObjectCollection(entry)) {
            // Only the first row whose bill id matches is used. For example, a bill with id 1001
            // takes its values from the row whose id column is 1001; with no matching row the bill
            // keeps its values.
            if (row.getLong(billKey) == bill.getLong("id")) {
                for (String prop : props) {
                    bill.set(prop, row.get(prop));
                }
                return;
            }
        }
    }
}
