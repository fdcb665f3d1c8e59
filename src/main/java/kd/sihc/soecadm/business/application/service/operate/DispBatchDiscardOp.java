/*
 * Copies the discard reason from the JSON in option variable pop_data_entity to each bill whose
 * dispbillstatus is "E". Other bills, and calls without the variable, are left untouched.
 */
package kd.sihc.soecadm.business.application.service.operate;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 拟稿发文作废后填写原因：把原因填写页面（pop_data_entity）的原因说明写到作废的单据上。
 */
public class DispBatchDiscardOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String popData = getOption().getVariableValue("pop_data_entity", null);
        if (popData == null) {
            return;
        }
        // The reason is parsed once and shared by all bills in the operation.
        String reason = JSONObject.parseObject(popData).getString("disablereason");
        for (DynamicObject batch : e.getDataEntities()) {
            if ("E".equals(batch.getString("dispbillstatus"))) {
                batch.set("disablereason", reason);
            }
        }
    }
}
