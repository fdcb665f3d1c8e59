/*
 * Shows only pubstatus "0" batches, the same condition PubBatAldyInpList applies, on top of the
 * base list's own filters.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 发布批-待处理
 *
 *
 */
@Deprecated
public class PubBatPendingBillList extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        QFilter qFilter = new QFilter("pubstatus", "=", "0");
        evt.getQFilters().add(qFilter);
    }
}
