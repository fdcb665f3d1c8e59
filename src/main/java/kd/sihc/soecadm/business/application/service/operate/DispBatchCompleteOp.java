/*
 * Completes dispatch batches inside the operation's transaction, using a completion popup passed
 * through option variables. The serialized bill in pop_data_entity supplies the dispatch date and
 * the per-person actual effective dates, matched by waitdisp. Its suspension rows become new
 * soecadm_dispsuspend records. The JSON array in pop_attachment_data is saved as temporary
 * attachments on the batch's form. When pop_data_entity is absent the operation is cancelled.
 */
package kd.sihc.soecadm.business.application.service.operate;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 完成发文：把继任安排单（pop_data_entity）的发文日期、各人员的实际生效日期写到拟稿发文上，调出和声明的人员记为停职人员，
 * 批文附件（pop_attachment_data）放到拟稿发文的批文附件面板。
 */
public class DispBatchCompleteOp extends AbstractOperationServicePlugIn {

    /**
     * Each pair is {field on the new suspension record, field on the popup's dispatchsuspend row}.
     * The copy loop reads index 1 and writes index 0, so swapping a pair reverses the direction of
     * the copy.
     */
    private static final String[][] SUSPEND_FIELDS = {{"appremper", "apprempersu"}, {"ismainpost", "appremtype"},
        {"company", "suspendedcompany"}, {"department", "suspendeddepartment"}, {"position", "suspendedposition"},
        {"stposition", "suspendedstposition"}, {"job", "suspendedjob"}, {"postpattern", "postpattern"},
        {"joblevel", "joblevel"}, {"jobgrade", "jobgrade"}, {"cadrecategory", "cadrecategory"}};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String popData = getOption().getVariableValue("pop_data_entity", null);
        if (popData == null) {
            // 未经完成发文弹窗：静默取消，由列表打开弹窗
            e.setCancel(true);
            return;
        }
        DynamicObject complete = (DynamicObject) SerializationUtils.deSerializeFromBase64(popData);
        String attachData = getOption().getVariableValue("pop_attachment_data", null);
        HRBaseServiceHelper suspendHelper = new HRBaseServiceHelper("soecadm_dispsuspend");
        for (DynamicObject batch : e.getDataEntities()) {
            batch.set("dispdate", complete.getDate("dispdate"));
            for (DynamicObject row : batch.getDynamicObjectCollection("dispbatchapprem")) {
                for (DynamicObject done : complete.getDynamicObjectCollection("dispbatchapprem")) {
                    // Batch rows are matched to popup rows by waitdisp id. A batch row with no
                    // match keeps its old effective date. If several popup rows share an id, the
                    // last one wins.
                    if (row.getLong("waitdisp") == done.getLong("waitdisp")) {
                        row.set("actuallyeffectdate", done.getDate("actuallyeffectdate"));
                    }
                }
            }
            for (DynamicObject suspend : complete.getDynamicObjectCollection("dispatchsuspend")) {
                // One record is created per popup suspension row and per batch, and each is saved
                // on its own. Several batches in one operation therefore each get their own set,
                // linked by dispbatchid.
                DynamicObject record = suspendHelper.generateEmptyDynamicObject();
                record.set("dispbatchid", batch.getPkValue());
                for (String[] field : SUSPEND_FIELDS) {
                    record.set(field[0], suspend.get(field[1]));
                }
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
            if (attachData != null) {
                List<Map<String, Object>> files = (List) JSON.parseArray(attachData, Map.class);
                // The target form id follows outmsgoa, so the files land on either the OA or the
                // non-OA form of the batch.
                String formId = batch.getBoolean("outmsgoa") ? "soecadm_dispbatchoa" : "soecadm_dispbatchnooa";
                AttachmentServiceHelper.saveTempAttachments(formId, batch.getPkValue(), "soecadm",
                    Collections.singletonMap("attachmentpanelap", files));
            }
        }
    }
}
