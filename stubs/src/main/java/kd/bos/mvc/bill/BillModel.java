// Stand-in for the platform class kd.bos.mvc.bill.BillModel: the data model of a bill form, with its context variables.
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.mvc.form.FormDataModel;

public class BillModel extends FormDataModel {
    private final Map<String, Object> contextVariables = new HashMap<>();

    public BillModel(MainEntityType type) {
        super(type);
    }

    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }
}
