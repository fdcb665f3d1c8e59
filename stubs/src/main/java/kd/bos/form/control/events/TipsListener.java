// Stand-in for the platform interface kd.bos.form.control.events.TipsListener: hears a control's tips about to show.
package kd.bos.form.control.events;

public interface TipsListener {
    void beforeShowTips(BeforeShowTipsEvent e);

    void afterShowTips(AfterShowTipsEvent e);
}
