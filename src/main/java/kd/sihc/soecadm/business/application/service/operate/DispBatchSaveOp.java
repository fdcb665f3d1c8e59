/*
 * On save or submit, brings the waiting-dispatch records in line with a batch's entry rows. Every
 * soecadm_waitdisp record that is either listed in the batch or currently points at it is loaded.
 * A listed record is linked (batch id, bill number, status "1"). An unlisted one is unlinked (0,
 * null, "0").
 */
package kd.sihc.soecadm.business.application.service.operate;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 拟稿发文保存、提交：分录中的待发文人员记到本批次下（发文中，activitystatus 为 1），移出本批次的人员回到待发文（0）。
 */
public class DispBatchSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper waitDispHelper = new HRBaseServiceHelper("soecadm_waitdisp");
        for (DynamicObject batch : e.getDataEntities()) {
            // A new batch gets its id here, before the transaction saves it, so waiting records
            // can point at it and the dispbatchid filter uses a real id.
            if (batch.getLong("id") == 0L) {
                batch.set("id", ORM.create().genLongId("soecadm_dispbatch"));
            }
            List<Long> inBatch = batch.getDynamicObjectCollection("dispbatchapprem").stream()
                .map(row -> row.getLong("waitdisp")).collect(Collectors.toList());
            // The or-branch picks up people removed from the batch since its last save, so they
            // can be released.
            QFilter filter = new QFilter("id", "in", inBatch).or(new QFilter("dispbatchid", "=", batch.getLong("id")));
            for (DynamicObject waitDisp : waitDispHelper.loadDynamicObjectArray(new QFilter[]{filter})) {
                boolean in = inBatch.contains(waitDisp.getLong("id"));
                waitDisp.set("dispbatchid", in ? batch.getLong("id") : 0L);
                waitDisp.set("dispbatchnumber", in ? batch.getString("billno") : null);
                waitDisp.set("activitystatus", in ? "1" : "0");
                waitDispHelper.updateOne(waitDisp);
            }
        }
    }
}
