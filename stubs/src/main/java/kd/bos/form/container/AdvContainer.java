// Stand-in for the platform class kd.bos.form.container.AdvContainer: an advanced panel whose tips fire tips listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;

public class AdvContainer extends Container {
    private final List<TipsListener> tipsListeners = new ArrayList<>();

    public void addTips(kd.bos.entity.Tips tips) {
        state.put("tips", tips);
    }

    public void hideTips() {
        state.remove("tips");
    }

    public void addTipsListener(TipsListener listener) {
        tipsListeners.add(listener);
    }

    /** A user opens the panel's tip; returns its parameters, or null when a listener cancelled it. */
    public java.util.Map<String, Object> showTips() {
        BeforeShowTipsEvent e = new BeforeShowTipsEvent(this);
        for (TipsListener l : new ArrayList<>(tipsListeners)) {
            l.beforeShowTips(e);
        }
        if (e.isCancel()) {
            return null;
        }
        for (TipsListener l : new ArrayList<>(tipsListeners)) {
            l.afterShowTips(new AfterShowTipsEvent(this));
        }
        // a tip whose content is a form ("tips": {panel: formId} in the metadata) opens it with the parameters
        com.alibaba.fastjson.JSONObject forms = ((kd.bos.mvc.form.FormView) view).getMetadata().getRaw()
            .getJSONObject("tips");
        if (forms != null && forms.containsKey(key)) {
            kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
            p.setFormId(forms.getString(key));
            p.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
            if (e.getParamsMap() != null) {
                p.setCustomParams(e.getParamsMap());
            }
            view.showForm(p);
        }
        return e.getParamsMap();
    }
}
