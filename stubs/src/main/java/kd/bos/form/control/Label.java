// Stand-in for the platform class kd.bos.form.control.Label: a text label.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        state.put("text", text);
    }

    public String getText() {
        return (String) state.get("text");
    }
}
