// Stand-in for the platform class kd.bos.mvc.bill.BillView: the view of a bill form.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Metadata;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements kd.bos.bill.IBillView {
    public BillView(FormShowParameter parameter, Metadata metadata) {
        super(parameter, metadata);
    }
}
