// Stand-in for the platform class kd.bos.form.control.IFrame: a control showing the page at its source url.
package kd.bos.form.control;

public class IFrame extends Control {
    public void setSrc(String src) {
        state.put("src", src);
    }
}
