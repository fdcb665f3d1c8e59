// Stand-in for the platform's form data model: the model of one open form.
package kd.bos.mvc.form;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(MainEntityType type) {
        super(type);
    }
}
