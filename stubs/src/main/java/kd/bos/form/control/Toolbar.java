// Stand-in for the platform class kd.bos.form.control.Toolbar: a toolbar whose items fire item clicks.
package kd.bos.form.control;

public class Toolbar extends Control {
    private final java.util.List<kd.bos.form.control.events.TipsListener> tipsListeners = new java.util.ArrayList<>();

    public void addTipsListener(kd.bos.form.control.events.TipsListener listener) {
        tipsListeners.add(listener);
    }
}
