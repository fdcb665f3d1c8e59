/*
 * Loads investigation solutions from soecadm_invsolution as full objects, either one by primary
 * key or many by a key list.
 */
package kd.sihc.soecadm.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import java.util.List;

/**
 * 考察方案查询
 */
public class InvestigationSolutionQueryService {
    private static final HRBaseServiceHelper INV_SOLUTION_HELPER = new HRBaseServiceHelper("soecadm_invsolution");

    /**
     * 按考察方案主键读取，没有时为 null
     */
    public DynamicObject getInvSolutionByOriginal(Long pkId) {
        // A null key returns null without querying the store.
        return pkId == null ? null : INV_SOLUTION_HELPER.loadSingle(pkId);
    }

    public DynamicObject getInvestigationSolutionById(Long pkId) {
        // Delegates to getInvSolutionByOriginal, so it handles a null key the same way.
        return getInvSolutionByOriginal(pkId);
    }

    public DynamicObject[] listInvestigationSolutionObjs(List<Long> pkIds) {
        // Loads all the keys with a single "in" query.
        return INV_SOLUTION_HELPER.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", pkIds)});
    }
}
