/*
 * Before data is bound, the form is switched to view status when the record's issyspreset flag is
 * true, so system-preset records open read-only.
 */
package kd.sihc.soecadm.formplugin.web.motcandselmet;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MotCandSelMetFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        boolean isSysPreset = this.getView().getModel().getDataEntity().getBoolean("issyspreset");
        if (isSysPreset) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }
}
