// Stand-in for the platform class kd.bos.form.field.FieldTip: a tip shown at a field.
package kd.bos.form.field;

import java.io.Serializable;

public class FieldTip implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private String tip;
    private boolean success;

    public FieldTip() {
    }

    public FieldTip(String fieldKey, String tip) {
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
