// Stand-in for the platform class kd.bos.form.container.Container: a panel whose child controls can be added and removed at run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Control> controls) {
        items.addAll(controls);
    }

    public void deleteControls(String... keys) {
        for (String k : keys) {
            items.removeIf(c -> k.equals(c.getKey()));
        }
    }
}
