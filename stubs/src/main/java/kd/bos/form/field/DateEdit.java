// Stand-in for the platform class kd.bos.form.field.DateEdit: the editor of a date field, with its range.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date date) {
        state.put("minDate", date);
    }

    public void setMaxDate(Date date) {
        state.put("maxDate", date);
    }
}
