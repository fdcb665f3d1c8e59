// Stand-in for the platform class kd.bos.form.control.events.BeforeShowTipsEvent: a control's tips about to show; may be cancelled, carries parameters.
package kd.bos.form.control.events;

import java.util.Map;

import kd.bos.form.events.CancelEventArgs;

public class BeforeShowTipsEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> paramsMap;

    public BeforeShowTipsEvent(Object source) {
        super(source);
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }

    public void setParamsMap(Map<String, Object> paramsMap) {
        this.paramsMap = paramsMap;
    }
}
