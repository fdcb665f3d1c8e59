package kd.sihc.soecadm.business.queryservice.outaudit;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 离任审计查询
 */
public interface IOutAuditQueryService {

    /**
     * @param id 离任审计id
     * @return 离任审计单据，不存在时为 null
     */
    DynamicObject getOutAuditById(Long id);
}
