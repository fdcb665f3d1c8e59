// Stand-in for the platform class kd.bos.bill.AbstractBillPlugIn: the base of bill form plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
    /** Fired before a stored bill is loaded into the model. */
    public void loadData(kd.bos.entity.datamodel.events.LoadDataEventArgs e) {
    }
}
