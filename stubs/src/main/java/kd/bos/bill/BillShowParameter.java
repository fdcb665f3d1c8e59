// Stand-in for the platform class kd.bos.bill.BillShowParameter: opens a bill, new or by primary key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private OperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getBillStatus() {
        return billStatus == null ? getStatus() : billStatus;
    }

    public void setBillStatus(OperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        setBillStatus(OperationStatus.valueOf(billStatus.name()));
    }
}
