/*
 * Loads one record of the entity named by DemEvalConstants.DEMEVALPER by its id, through a single
 * static helper that every call shares.
 */
package kd.sihc.soecadm.business.domain.demeval.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalPerDomainService;
import kd.sihc.soecadm.common.constants.demeval.DemEvalConstants;

public class DemEvalPerDomainServiceImpl implements IDemEvalPerDomainService {
    /**
     * Built once when the class loads and bound to one entity; other entities need their own
     * helper.
     */
    private static final HRBaseServiceHelper DEMEVALPER_HELPER = new HRBaseServiceHelper(DemEvalConstants.DEMEVALPER);

    @Override
    public DynamicObject selectDemEvalPerById(Long demEvalPerId) {
        return DEMEVALPER_HELPER.loadSingle(demEvalPerId);
    }
}
