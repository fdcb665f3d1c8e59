/*
 * Only bills whose activitystatus is WAIT are filled; others are skipped even under
 * completeverifiy_nm and keep their status. In the single case, the same JSON is parsed again for
 * each bill and applied to all of them. In the multi case, a bill with no matching row keeps its
 * old values but is still marked DONE on completion.
 */
package kd.sihc.soecadm.business.application.service.operate;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckStatusEnum;

/**
 * 凡提必核各核查领域列表的保存、完成核查：把录入核查结果页面（pop_data_entity）的核查信息写到待处理的核查单据上。
 * 单人页面（datacount 为 1）的数据是 JSON 文本，附件在 pop_attachment_data，从临时文件移入文件服务；多人页面的是
 * 序列化的对象，按分录行的 activityid 对应单据。完成核查（completeverifiy_nm）把单据置为已核查。
 */
public class SubCheckInputSaveOp extends AbstractOperationServicePlugIn {
    /**
     * These fields are copied as-is from a multi-page entry row; solidate is copied separately
     * just before them.
     */
    private static final String[] FIELDS = {"verdate", "verifier", "conobs", "versitexplan"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String popData = getOption().getVariableValue("pop_data_entity", null);
        if (popData == null) {
            return;
        }
        boolean single = "1".equals(getOption().getVariableValue("datacount", null));
        boolean complete = "completeverifiy_nm".equals(e.getOperationKey());
        String attachData = getOption().getVariableValue("pop_attachment_data", null);
        for (DynamicObject bill : e.getDataEntities()) {
            if (!SubCheckStatusEnum.WAIT.getValue().equals(bill.getString("activitystatus"))) {
                continue;
            }
            if (single) {
                JSONObject input = JSON.parseObject(popData);
                bill.set("verdate", input.getDate("verdate"));
                // verifier holds several values. The popup sends objects, and their fbasedataid
                // values form the id list set on the bill.
                bill.set("verifier", input.getJSONArray("verifier").stream()
                    .map(row -> ((JSONObject) row).get("fbasedataid")).collect(Collectors.toList()));
                bill.set("conobs", input.getString("conobs"));
                bill.set("versitexplan", input.getString("versitexplan"));
                // Attachments are saved under the bill's own entity name, so the same code serves
                // whichever check-domain entity is being saved.
                if (attachData != null) {
                    AttachmentServiceHelper.saveTempAttachments(bill.getDataEntityType().getName(), bill.getPkValue(),
                        "soecadm", Collections.singletonMap("attachmentpanelap", JSON.parseArray(attachData, Map.class)));
                }
            } else {
                DynamicObject input = (DynamicObject) SerializationUtils.deSerializeFromBase64(popData);
                for (DynamicObject row : input.getDynamicObjectCollection("entryentity")) {
                    if (row.getLong("activityid") == bill.getLong("id")) {
                        bill.set("solidate", row.get("solidate"));
                        for (String field : FIELDS) {
                            bill.set(field, row.get(field));
                        }
                    }
                }
            }
            // The status changes last, after the fields are set. A plain save leaves the bill at
            // WAIT, so a later save fills it again.
            if (complete) {
                bill.set("activitystatus", SubCheckStatusEnum.DONE.getValue());
            }
        }
    }
}
