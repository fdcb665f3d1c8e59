package kd.sihc.soecadm.business.domain.motion.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads motion registrations (soecadm_motion).
 */
public class MotionDomainService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soecadm_motion");

    /** The motion of an id; null when there is none (or no id). */
    public DynamicObject getMotionBillById(Long id) {
        return id == null || id == 0L ? null : HELPER.loadSingle(id);
    }

    public DynamicObject[] getMotionBillsByIds(List<Long> ids) {
        return HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
