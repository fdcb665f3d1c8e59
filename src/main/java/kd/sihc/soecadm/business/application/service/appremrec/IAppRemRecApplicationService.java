package kd.sihc.soecadm.business.application.service.appremrec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The work records (soecadm_appremrec) of registrations.
 */
public interface IAppRemRecApplicationService {
    /** The first record meeting the filter with the given fields; null when none. */
    DynamicObject queryOne(String selectFields, QFilter filter);
}
