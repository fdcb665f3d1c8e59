// Stand-in for the platform class kd.bos.metadata.form.container.FlexPanelAp: metadata of a flex panel that makes its control.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class FlexPanelAp {
    private String key;
    private int grow;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public Control createControl() {
        Container c = new Container();
        c.setKey(key);
        return c;
    }
}
