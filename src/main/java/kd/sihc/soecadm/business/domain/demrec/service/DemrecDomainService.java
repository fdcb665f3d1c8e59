/*
 * Writes back a changed soecadm_demrec bill through one static helper bound to that entity.
 */
package kd.sihc.soecadm.business.domain.demrec.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 民主推荐领域服务
 */
public class DemrecDomainService {
    private static final HRBaseServiceHelper DEMREC_HELPER = new HRBaseServiceHelper("soecadm_demrec");

    /** Keeps the changed bill. */
    public void updateBill(DynamicObject bill) {
        // No field is set here, so every change must already be on the bill the caller passes.
        DEMREC_HELPER.updateOne(bill);
    }
}
