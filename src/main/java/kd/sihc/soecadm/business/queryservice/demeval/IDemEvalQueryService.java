/*
 * Declares how democratic evaluation bills are found: by their own ids, by evaluation task, or by
 * an evaluated person they contain.
 */
package kd.sihc.soecadm.business.queryservice.demeval;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 民主测评单查询
 */
public interface IDemEvalQueryService {
    DynamicObject getDemEvalById(Long demEvalId);

    List<DynamicObject> getDemEvalByIdList(List<Long> demEvalIdList);

    DynamicObject getDemEvalByEvalTaskId(Long evalTaskId);

    DynamicObject getDemEvalByPerId(Long demEvalPerId);
}
