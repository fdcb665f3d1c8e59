// Stand-in for the platform class kd.bos.form.ShowFormHelper: builds the show parameter of a picker list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityId);
        p.setFormId("bos_listf7");
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /**
     * f7Style is ignored in this stub, so every style opens bos_listf7; the platform's helper
     * picks the picker form by style.
     */
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect, int f7Style) {
        return createShowListForm(entityId, multiSelect);
    }

    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect, int f7Style,
        boolean showQuickFilter) {
        return createShowListForm(entityId, multiSelect);
    }
}
