// Stand-in for the platform class kd.bos.form.field.events.BeforeFilterF7SelectEvent: a filter field's picker about to open.
package kd.bos.form.field.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeFilterF7SelectEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final String fieldName;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
