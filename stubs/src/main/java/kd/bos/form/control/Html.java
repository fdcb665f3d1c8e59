// Stand-in for the platform class kd.bos.form.control.Html: a control that shows HTML content.
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        state.put("content", content);
    }
}
