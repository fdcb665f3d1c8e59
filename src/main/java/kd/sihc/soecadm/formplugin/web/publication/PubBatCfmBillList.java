/*
 * Narrows the inherited list filters to batches with pubstatus "2"; super.setFilter applies the
 * base filters first.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 发布批-已确认
 *
 *
 */
@Deprecated
public class PubBatCfmBillList extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        QFilter qFilter = new QFilter("pubstatus", "=", "2");
        evt.getQFilters().add(qFilter);
    }
}
