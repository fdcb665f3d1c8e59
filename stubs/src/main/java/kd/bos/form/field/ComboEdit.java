// Stand-in for the platform class kd.bos.form.field.ComboEdit: the editor of a drop-down field, with its items.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        state.put("comboItems", items);
    }

    @SuppressWarnings("unchecked")
    public List<ComboItem> getComboItems() {
        return (List<ComboItem>) state.get("comboItems");
    }
}
