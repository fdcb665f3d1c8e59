/*
 * When pre-appointment bills are deleted, removes every soecadm_orgprocess record whose billid is
 * one of the deleted bills' primary keys. This is done in a single filtered delete inside the
 * operation's transaction.
 */
package kd.sihc.soecadm.business.application.service.operate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 删除任前单据（动议、民主推荐）：单据的人员不再处于它的任前流程中，删除其 soecadm_orgprocess 记录。
 */
public class OrgProcessDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Object> billIds = Arrays.stream(e.getDataEntities()).map(DynamicObject::getPkValue)
            .collect(Collectors.toList());
        // Records are matched only by billid, so one call covers every bill in the operation.
        new HRBaseServiceHelper("soecadm_orgprocess").deleteByFilter(new QFilter[]{new QFilter("billid", "in", billIds)});
    }
}
