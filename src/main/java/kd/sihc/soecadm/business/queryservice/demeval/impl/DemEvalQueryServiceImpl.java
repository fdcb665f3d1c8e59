/*
 * Implements IDemEvalQueryService over the entity named by DemEvalConstants.DEMEVAL, loading full
 * objects through one shared helper. Single lookups filter on id, on evaluation task, or on the
 * demevalper field of the evalrealentry rows. The list lookup uses one "in" query.
 */
package kd.sihc.soecadm.business.queryservice.demeval.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;
import kd.sihc.soecadm.common.constants.demeval.DemEvalConstants;

public class DemEvalQueryServiceImpl implements IDemEvalQueryService {
    private static final HRBaseServiceHelper DEMEVAL_HELPER = new HRBaseServiceHelper(DemEvalConstants.DEMEVAL);

    @Override
    public DynamicObject getDemEvalById(Long demEvalId) {
        return DEMEVAL_HELPER.loadDynamicObject(new QFilter("id", "=", demEvalId));
    }

    @Override
    public List<DynamicObject> getDemEvalByIdList(List<Long> demEvalIdList) {
        // Rows come back in store order, which may differ from the order of the given ids.
        return Arrays.asList(DEMEVAL_HELPER.loadDynamicObjectArray(new QFilter("id", "in", demEvalIdList)));
    }

    @Override
    public DynamicObject getDemEvalByEvalTaskId(Long evalTaskId) {
        // Finds the evaluation bill that the given evaluation task points to.
        return DEMEVAL_HELPER.loadDynamicObject(new QFilter("evaltask", "=", evalTaskId));
    }

    /** The evaluation whose evaluated persons include the given person. */
    @Override
    public DynamicObject getDemEvalByPerId(Long demEvalPerId) {
        // The dotted path filters on entry rows, so a bill matches when any of its evalrealentry
        // rows refers to the person.
        return DEMEVAL_HELPER.loadDynamicObject(new QFilter("evalrealentry.demevalper", "=", demEvalPerId));
    }
}
