/*
 * Gives read access to recommendation pre-forms using filters that callers supply, either loading
 * one full object or querying chosen properties.
 */
package kd.sihc.soecadm.business.queryservice.apprempre;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads recommendation pre-forms (soecadm_demrecpre).
 */
public class DemRecPreQueryService {
    private static final HRBaseServiceHelper DEMRECPRE = new HRBaseServiceHelper("soecadm_demrecpre");

    public DynamicObject queryDynamicObjectByFilter(QFilter filter) {
        // Loads a full object for the filter, whereas the query method reads only the listed
        // properties.
        return DEMRECPRE.loadDynamicObject(filter);
    }

    public DynamicObject[] queryDynamicObjectsWithPropertiesByFilters(String selectProperties, QFilter[] filters) {
        // selectProperties is a comma-separated field list passed straight to the query.
        return DEMRECPRE.query(selectProperties, filters);
    }
}
