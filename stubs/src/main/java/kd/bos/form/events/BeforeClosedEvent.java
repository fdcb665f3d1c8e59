// Stand-in for the platform class kd.bos.form.events.BeforeClosedEvent: a form is about to close; may be cancelled.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private boolean checkDataChange = true;
    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
