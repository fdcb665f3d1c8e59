// Stand-in for the platform class kd.bos.form.field.BasedataEdit: a basedata field; a pick opens an F7 list, filtered by listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    /** Whether a picked value may fill the selected rows at once. */
    public void setF7BatchFill(boolean batchFill) {
        state.put("f7BatchFill", batchFill);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** A user opens the picker on a row: listeners may filter it or cancel; returns the picker's parameter, or null. */
    public ListShowParameter beforeF7Select(ListShowParameter parameter, int row) {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, row, parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        parameter.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        return parameter;
    }
}
