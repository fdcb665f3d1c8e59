// Stand-in for the platform class kd.bos.list.events.BeforeShowBillFormEvent: a list row is about to open its bill; plug-ins may change or cancel it.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.CancelEventArgs;

public class BeforeShowBillFormEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
