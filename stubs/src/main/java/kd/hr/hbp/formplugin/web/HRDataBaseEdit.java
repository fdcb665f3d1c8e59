// Stand-in for the HR platform class kd.hr.hbp.formplugin.web.HRDataBaseEdit: the base of HR basedata edit form plug-ins, with model shortcuts.
package kd.hr.hbp.formplugin.web;

public abstract class HRDataBaseEdit extends kd.bos.bill.AbstractBillPlugIn {
    protected Object getModelVal(String key) {
        return getModel().getValue(key);
    }

    /** The value as text; null stays null. */
    protected String getModelValStr(String key) {
        Object value = getModel().getValue(key);
        return value == null ? null : String.valueOf(value);
    }

    protected void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }
}
