// Stand-in for the platform class kd.bos.form.control.RichTextEditor: a rich text editor holding its text.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    public void setText(String text) {
        state.put("text", text);
    }

    public String getText() {
        return (String) state.get("text");
    }
}
