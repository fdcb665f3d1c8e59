// Stand-in for the HR platform class kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs: the rows were filled into the form's entry.
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class AfterBackFillDataEventArgs {
    private final IFormView formView;

    public AfterBackFillDataEventArgs(IFormView formView) {
        this.formView = formView;
    }

    public IDataModel getDataModel() {
        return formView.getModel();
    }
}
