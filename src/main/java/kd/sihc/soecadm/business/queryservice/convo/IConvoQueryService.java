package kd.sihc.soecadm.business.queryservice.convo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 任职谈话查询
 */
public interface IConvoQueryService {

    /**
     * @param id 任职谈话id
     * @return 任职谈话单据，不存在时为 null
     */
    DynamicObject getConvoById(Long id);
}
