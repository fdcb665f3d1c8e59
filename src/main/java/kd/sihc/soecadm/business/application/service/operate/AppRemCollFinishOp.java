/*
 * Stamps each collaboration bill of the operation with the finish time inside the transaction; one
 * Date is taken before the loop, so all bills of one call share it.
 */
package kd.sihc.soecadm.business.application.service.operate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 任免协作单完成：记下完成时间（finishtime）。
 */
public class AppRemCollFinishOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Date finishTime = new Date();
        for (DynamicObject coll : e.getDataEntities()) {
            coll.set("finishtime", finishTime);
        }
    }
}
