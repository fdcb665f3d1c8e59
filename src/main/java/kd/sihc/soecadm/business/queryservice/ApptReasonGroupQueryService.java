/*
 * Supplies the enabled appointment reason groups of one category, both as a filter and as id and
 * name rows read with it.
 */
package kd.sihc.soecadm.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Appointment reason groups (soecadm_apptreasongroup): "1" appointment, "2" removal.
 */
public class ApptReasonGroupQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soecadm_apptreasongroup");

    /** The enabled reason groups of one category. */
    public QFilter getApptReasonGroupFilter(String appremType) {
        // The two conditions are ANDed, so disabled groups of the requested category are excluded.
        return new QFilter("appremtype", "=", appremType).and(new QFilter("enable", "=", "1"));
    }

    public DynamicObject[] getApptReasonGroup(String appremType) {
        // Builds on getApptReasonGroupFilter, so the list and the filter always agree on which
        // groups qualify.
        return HELPER.query("id,name", new QFilter[]{getApptReasonGroupFilter(appremType)});
    }
}
