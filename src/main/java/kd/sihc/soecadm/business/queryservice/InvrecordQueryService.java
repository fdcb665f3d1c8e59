/*
 * Finds the primary key of the investigation record linked to an appointment and removal
 * registration.
 */
package kd.sihc.soecadm.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考察记录查询
 */
public class InvrecordQueryService {
    private static final HRBaseServiceHelper INVRECORD_HELPER = new HRBaseServiceHelper("soecadm_invrecord");

    /**
     * 任免登记的考察记录，没有时为 null
     *
     * @param appRemRegId 任免登记
     * @return 考察记录主键
     */
    public Long getInvrecordId(Long appRemRegId) {
        // Reads only the id column, not a full object.
        DynamicObject invRecord = INVRECORD_HELPER.queryOriginalOne("id", new QFilter("appremregid", "=", appRemRegId));
        // No matching record yields null rather than 0, so callers must check for null before
        // unboxing.
        return invRecord == null ? null : invRecord.getLong("id");
    }
}
