// Stand-in for the HR platform class kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs: the valid rows about to be filled into the form's entry.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.impt.common.dto.ImportBillData;

public class BeforeBackFillDataEventArgs {
    private final IFormView formView;
    private final List<ImportBillData> rowData;

    public BeforeBackFillDataEventArgs(IFormView formView, List<ImportBillData> rowData) {
        this.formView = formView;
        this.rowData = rowData;
    }

    public IFormView getFormView() {
        return formView;
    }

    public IDataModel getDataModel() {
        return formView.getModel();
    }

    public List<ImportBillData> getRowData() {
        return rowData;
    }
}
