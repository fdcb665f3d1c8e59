/*
 * Loads soecadm_intconvo bills through one static helper, either a single bill by id or many by an
 * id list.
 */
package kd.sihc.soecadm.business.domain.intconvo.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 廉洁谈话单据
 */
public class IntConvoDomainService {

    private static final HRBaseServiceHelper INT_CONVO_HELPER = new HRBaseServiceHelper("soecadm_intconvo");

    /**
     * @param id 廉洁谈话id
     * @return 单据，不存在时为 null
     */
    public DynamicObject getIntConvoBillById(Long id) {
        // A null id returns null without any query; a zero id is still passed to the helper.
        return id == null ? null : INT_CONVO_HELPER.loadSingle(id);
    }

    /**
     * @param ids 廉洁谈话id
     * @return 存在的单据
     */
    public DynamicObject[] getIntConvoBillsByIds(List<Long> ids) {
        // One query with an in filter over the whole list, rather than one load per id.
        return INT_CONVO_HELPER.loadDynamicObjectArray(new QFilter("id", "in", ids));
    }
}
