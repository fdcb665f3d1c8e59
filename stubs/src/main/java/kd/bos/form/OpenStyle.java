// Stand-in for the platform class kd.bos.form.OpenStyle: how a form is shown.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private ShowType showType = ShowType.Modal;
    private String targetKey;
    private Object inlineStyleCss;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss css) {
        this.inlineStyleCss = css;
    }

    public StyleCss getInlineStyleCss() {
        return (StyleCss) inlineStyleCss;
    }
}
