/*
 * Loads democratic recommendation bills from soecadm_demrec as full objects, one by primary key or
 * many with a single "in" query.
 */
package kd.sihc.soecadm.business.queryservice.demrec;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 民主推荐查询服务
 */
public class DemrecQueryService {
    private static final HRBaseServiceHelper DEMREC_HELPER = new HRBaseServiceHelper("soecadm_demrec");

    public DynamicObject[] getBillsByIds(List<Long> ids) {
        // Ids that have no stored bill add no element to the array.
        return DEMREC_HELPER.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
    }

    public DynamicObject getBillById(Long id) {
        return DEMREC_HELPER.loadSingle(id);
    }
}
