/*
 * Loads a conversation bill from soecadm_convo by id.
 */
package kd.sihc.soecadm.business.queryservice.convo.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.convo.IConvoQueryService;

public class ConvoQueryService implements IConvoQueryService {

    private static final HRBaseServiceHelper CONVO_HELPER = new HRBaseServiceHelper("soecadm_convo");

    @Override
    public DynamicObject getConvoById(Long id) {
        // A null id returns null without loading anything.
        return id == null ? null : CONVO_HELPER.loadSingle(id);
    }
}
