package kd.sihc.soecadm.business.domain.announce.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 宣布单据
 */
public class AnnounceDomainService {

    private static final HRBaseServiceHelper ANNOUNCE_HELPER = new HRBaseServiceHelper("soecadm_announce");

    /**
     * 待宣布（activitystatus 为 0）的单据
     *
     * @param ids 宣布id
     * @return 待宣布的单据
     */
    public DynamicObject[] getPendingAnnounces(Object[] ids) {
        return ANNOUNCE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids),
            new QFilter("activitystatus", "=", "0")});
    }
}
