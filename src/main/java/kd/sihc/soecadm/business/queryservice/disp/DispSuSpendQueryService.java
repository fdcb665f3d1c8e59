/*
 * Loads soecadm_dispsuspend records whose dispbatchid equals the given batch id. It uses a single
 * static helper bound to that entity, so every call shares one helper.
 */
package kd.sihc.soecadm.business.queryservice.disp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the persons a dispatch batch suspended from their posts (soecadm_dispsuspend).
 */
public class DispSuSpendQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soecadm_dispsuspend");

    public DynamicObject[] queryDispSuSpend(Long dispBatchId) {
        return HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("dispbatchid", "=", dispBatchId)});
    }
}
