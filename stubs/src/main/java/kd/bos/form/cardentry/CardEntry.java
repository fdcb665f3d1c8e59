// Stand-in for the platform class kd.bos.form.cardentry.CardEntry: an entry shown as cards; a click on a card fires the row-click listeners.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends EntryGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final java.util.Set<String> hiddenChildren = new java.util.HashSet<>();

    /** Shows or hides controls inside the card of a row. */
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            if (visible) {
                hiddenChildren.remove(row + "/" + key);
            } else {
                hiddenChildren.add(row + "/" + key);
            }
        }
    }

    public boolean isChildVisible(int row, String key) {
        return !hiddenChildren.contains(row + "/" + key);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A user's click on a card. */
    public void rowClick(int row) {
        selectRows(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
