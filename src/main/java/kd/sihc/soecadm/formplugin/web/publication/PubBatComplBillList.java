/*
 * Adds one status condition to the inherited list filter set, keeping whatever filters the base
 * list class adds in super.setFilter.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 发布批-已完成
 *
 *
 */
public class PubBatComplBillList extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // Lists only completed batches (pubstatus "3").
        QFilter qFilter = new QFilter("pubstatus", "=", "3");
        evt.getQFilters().add(qFilter);
    }
}
