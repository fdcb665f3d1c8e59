/*
 * Reads single work records from soecadm_appremrec through one shared static helper. queryOne
 * hands the field list and filter straight to that helper.
 */
package kd.sihc.soecadm.business.application.service.appremrec.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.application.service.appremrec.IAppRemRecApplicationService;

public class AppRemRecApplicationService implements IAppRemRecApplicationService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soecadm_appremrec");

    @Override
    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return HELPER.queryOne(selectFields, filter);
    }
}
