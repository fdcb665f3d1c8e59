// Stand-in for the platform class kd.bos.form.field.RadioEdit: one radio button of a radio group.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class RadioEdit extends FieldEdit {
    public void setCaption(LocaleString caption) {
        state.put("caption", caption.getLocaleValue());
    }
}
