/*
 * Implements the out-audit lookup by loading one soecadm_outaudit bill by primary key. It goes
 * through a shared static helper bound to that entity.
 */
package kd.sihc.soecadm.business.queryservice.outaudit.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.outaudit.IOutAuditQueryService;

public class OutAuditQueryService implements IOutAuditQueryService {

    private static final HRBaseServiceHelper OUT_AUDIT_HELPER = new HRBaseServiceHelper("soecadm_outaudit");

    @Override
    public DynamicObject getOutAuditById(Long id) {
        // A null id returns null at once, without any query.
        return id == null ? null : OUT_AUDIT_HELPER.loadSingle(id);
    }
}
