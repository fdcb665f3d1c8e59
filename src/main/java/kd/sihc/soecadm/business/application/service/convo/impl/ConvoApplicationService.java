/*
 * Fills the multi-person appointment-talk page: the chosen talk bill ids go to
 * ActivityInputHelper.addBillRows with the page, bill entity soecadm_convo, entry convo_entity and
 * key field convoid.
 */
package kd.sihc.soecadm.business.application.service.convo.impl;

import java.util.List;

import kd.bos.form.IFormView;
import kd.sihc.soecadm.business.application.service.convo.IConvoApplicationService;
import kd.sihc.soecadm.business.util.ActivityInputHelper;

public class ConvoApplicationService implements IConvoApplicationService {

    @Override
    public void setValueHandle(IFormView view, List<Long> convoIdList) {
        ActivityInputHelper.addBillRows(view, "soecadm_convo", "convo_entity", "convoid", convoIdList);
    }
}
