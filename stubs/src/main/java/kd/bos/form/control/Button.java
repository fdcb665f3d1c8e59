// Stand-in for the platform class kd.bos.form.control.Button: a button.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class Button extends Control {
    public void setText(String text) {
        state.put("text", text);
    }

    public void setCaption(LocaleString caption) {
        state.put("text", caption.getLocaleValue());
    }
}
