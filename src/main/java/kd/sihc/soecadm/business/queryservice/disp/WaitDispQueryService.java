/*
 * Reads soecadm_waitdisp records through one shared static helper bound to that entity. It looks
 * them up either by a list of record ids or by the registration id stored in appremregid, and
 * returns every match as an array.
 */
package kd.sihc.soecadm.business.queryservice.disp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the persons waiting for dispatch (soecadm_waitdisp).
 */
public class WaitDispQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soecadm_waitdisp");

    public DynamicObject[] queryByIds(List<Long> waitDispIds) {
        return HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", waitDispIds)});
    }

    /** The waiting records of a registration. */
    public DynamicObject[] queryByAppRemRegId(Long appRemRegId) {
        // An equality filter on appremregid that returns an array, so all waiting records of one
        // registration come back together.
        return HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("appremregid", "=", appRemRegId)});
    }
}
