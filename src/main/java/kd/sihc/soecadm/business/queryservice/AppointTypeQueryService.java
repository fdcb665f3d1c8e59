/*
 * Supplies the enabled appointment types of one category, both as a filter and as id and name rows
 * read with it.
 */
package kd.sihc.soecadm.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Appointment types (soecadm_appointtype): "1" appointment, "2" removal.
 */
public class AppointTypeQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soecadm_appointtype");

    /** The enabled types of one category. */
    public QFilter getAppointTypeFilter(String appremType) {
        // The two conditions are ANDed, so types of the category that are not enabled are left
        // out.
        return new QFilter("appremtype", "=", appremType).and(new QFilter("enable", "=", "1"));
    }

    public DynamicObject[] getAppointType(String appremType) {
        // Reuses the same filter, so these rows are exactly what the filter selects.
        return HELPER.query("id,name", new QFilter[]{getAppointTypeFilter(appremType)});
    }
}
