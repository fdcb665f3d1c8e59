/*
 * Appends a single status condition after super.setFilter, so the inherited filters still apply
 * and this one narrows them further.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 发布批-处理中
 *
 *
 */
@Deprecated
public class PubBatProcBillList extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // Lists only pubstatus "1" batches.
        QFilter qFilter = new QFilter("pubstatus", "=", "1");
        evt.getQFilters().add(qFilter);
    }
}
