/*
 * Looks up one person awaiting democratic evaluation by id.
 */
package kd.sihc.soecadm.business.domain.demeval;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 待民主测评人员领域服务
 */
public interface IDemEvalPerDomainService {
    DynamicObject selectDemEvalPerById(Long demEvalPerId);
}
