// Stand-in for the platform class kd.bos.form.events.HyperLinkClickArgs: a click on a hyperlink cell of a list.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
