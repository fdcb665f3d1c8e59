/*
 * Declares the read contract for persons awaiting democratic evaluation, found by registration or
 * by ids, and for an appointed person's employment id.
 */
package kd.sihc.soecadm.business.queryservice.demeval;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 待民主测评人员查询
 */
public interface IDemEvalPerQueryService {
    DynamicObject getDemEvalPerByAppRemRegId(Long appRemRegId);

    List<DynamicObject> getDemEvalPerByIdList(List<Long> demEvalPerIdList);

    Long getDepEmpIdByAppRemPer(DynamicObject appRemPer);
}
