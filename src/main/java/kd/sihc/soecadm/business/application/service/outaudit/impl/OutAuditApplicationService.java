/*
 * Fills the multi-entry out-audit input page by passing the ids to ActivityInputHelper.addBillRows
 * as entryentity rows keyed by outauditid. The batch variant clears the entry first and then
 * resets the data-changed flag, so the prefilled page does not count as edited.
 */
package kd.sihc.soecadm.business.application.service.outaudit.impl;

import java.util.List;

import kd.bos.form.IFormView;
import kd.sihc.soecadm.business.application.service.outaudit.IOutAuditApplicationService;
import kd.sihc.soecadm.business.util.ActivityInputHelper;

public class OutAuditApplicationService implements IOutAuditApplicationService {

    @Override
    public void setValueHandle(IFormView view, List<Long> outAuditIdList) {
        ActivityInputHelper.addBillRows(view, "soecadm_outaudit", "entryentity", "outauditid", outAuditIdList);
    }

    @Override
    public void setBatchValueHandle(IFormView view, List<Long> outAuditIdList) {
        view.getModel().deleteEntryData("entryentity");
        setValueHandle(view, outAuditIdList);
        view.getModel().setDataChanged(false);
    }
}
