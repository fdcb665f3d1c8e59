// Stand-in for the platform class kd.bos.form.ConfirmCallBackListener: which plug-in hears the answer to a confirm box.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final String className;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, (String) null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this(callBackId, plugin == null ? null : plugin.getClass().getName());
    }

    public ConfirmCallBackListener(String callBackId, String className) {
        this.callBackId = callBackId;
        this.className = className;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
