/*
 * Reads motions from soecadm_motionpre, either by caller filters or by bill number. It also finds,
 * from hbpm_positionhr, the admin organizations that hold positions of a given standard position.
 */
package kd.sihc.soecadm.business.queryservice.apprempre;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads motions (soecadm_motionpre).
 */
public class MotionPreQueryService {
    private static final HRBaseServiceHelper MOTIONPRE = new HRBaseServiceHelper("soecadm_motionpre");

    public DynamicObject queryDynamicObjectByFilter(QFilter filter) {
        return MOTIONPRE.loadDynamicObject(filter);
    }

    public DynamicObject[] queryDynamicObjectsWithPropertiesByFilters(String selectProperties, QFilter[] filters) {
        return MOTIONPRE.query(selectProperties, filters);
    }

    public DynamicObject queryMotionBillByBillNo(String billNo) {
        // Looking up by bill number loads the full motion object.
        return MOTIONPRE.loadDynamicObject(new QFilter("billno", "=", billNo));
    }

    /** The admin organizations that have a position of the standard position. */
    public Set<Long> queryAdminOrgBySPId(long stPositionId) {
        // Only adminorg is selected, because the result needs nothing else from the positions.
        DynamicObject[] positions = new HRBaseServiceHelper("hbpm_positionhr").query("adminorg",
            new QFilter[]{new QFilter("stdposition", "=", stPositionId)});
        // Positions without an admin organization are dropped before adminorg.id is read, and the
        // set merges positions that share an organization. For example, positions under orgs A, A
        // and none give {A}.
        return Arrays.stream(positions).filter(position -> position.getDynamicObject("adminorg") != null)
            .map(position -> position.getLong("adminorg.id")).collect(Collectors.toSet());
    }
}
