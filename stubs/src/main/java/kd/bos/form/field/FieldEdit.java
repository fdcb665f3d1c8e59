// Stand-in for the platform class kd.bos.form.field.FieldEdit: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        state.put("mustInput", mustInput);
    }

    public boolean isMustInput() {
        return Boolean.TRUE.equals(state.get("mustInput"));
    }

    public void setEnable(String entryKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }

    /** Shows a tip beside the field (state "tips"). */
    public void addTips(kd.bos.entity.Tips tips) {
        state.put("tips", tips);
    }

    public void hideTips() {
        state.remove("tips");
    }

    public String getFieldKey() {
        return key;
    }
}
