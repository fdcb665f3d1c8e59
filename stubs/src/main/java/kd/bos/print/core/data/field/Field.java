// Stand-in for the platform class kd.bos.print.core.data.field.Field: a printed value with its display text and format.
package kd.bos.print.core.data.field;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Field {
    private Object value;
    private String displayVal;
    private String format;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setDisplayVal(String displayVal) {
        this.displayVal = displayVal;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /** What the template prints: the display text when set, else the value in its format. */
    public String getOutputText() {
        if (displayVal != null) {
            return displayVal;
        }
        if (value instanceof Date && format != null) {
            return new SimpleDateFormat(format).format((Date) value);
        }
        return value == null ? "" : value.toString();
    }
}
