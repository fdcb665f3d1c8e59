package kd.sihc.soecadm.business.domain.disp.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The dispatch batches (soecadm_dispbatch) that the registrations' waiting-dispatch records (soecadm_waitdisp) joined.
 */
public class DispBatchDomainService {
    /** The batch ids of the registrations' waiting-dispatch records, in their order, without repeats. */
    public List<Long> queryDispBatchIdsByAppRemRegIds(List<Long> appRemRegIds) {
        DynamicObject[] waitDisps = new HRBaseServiceHelper("soecadm_waitdisp").query("dispbatchid",
            new QFilter[]{new QFilter("appremregid", "in", appRemRegIds), new QFilter("dispbatchid", "!=", 0L)});
        List<Long> ids = new ArrayList<>(waitDisps.length);
        for (DynamicObject waitDisp : waitDisps) {
            if (!ids.contains(waitDisp.getLong("dispbatchid"))) {
                ids.add(waitDisp.getLong("dispbatchid"));
            }
        }
        return ids;
    }

    public DynamicObject[] queryDispBatchByIds(List<Long> dispBatchIds) {
        return new HRBaseServiceHelper("soecadm_dispbatch").query("", new QFilter[]{
            new QFilter("id", "in", dispBatchIds)});
    }
}
