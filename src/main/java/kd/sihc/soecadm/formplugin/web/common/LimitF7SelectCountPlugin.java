/*
 * Caps how many rows can be picked in a list selection dialog, using the "residue" custom
 * parameter passed in when the dialog is shown. The OK button click and the close that follows
 * share state through the page cache. beforeClick writes an isExceed flag when the selection is
 * too large. beforeClosed reads that flag, shows the limit tip and cancels the close.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;

/**
 * 限制F7选人的最大数量.
 */
public class LimitF7SelectCountPlugin extends HRDynamicListBasePlugin {
    /**
     * 确定按钮标志.
     */
    public static final String BTNOK = "btnok";
    /**
     * 选择人员数量是否超过限制标志.
     */
    public static final String IS_EXCEED = "isExceed";

    /**
     * 注册事件监听.
     *
     * @param evt EventObject
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(BTNOK);
    }

    /**
     * 点击事件.
     *
     * @param evt BeforeClickEvent
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 点击了确定按钮，判断是否超过最大选择数量。若超过则标记。
        if (BTNOK.equals(key)) {
            Object residue = this.getView().getFormShowParameter().getCustomParam("residue");
            ListView listView = (ListView) getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // The limit applies only when residue is an Integer, so a missing or differently typed
            // value lets any count through. Example: with residue 5, selecting 6 rows sets the
            // flag, while selecting 5 rows does not.
            if (residue instanceof Integer && selectedRows.size() > (Integer) residue) {
                this.getView().getPageCache().put(IS_EXCEED, "1");
            }
        }
    }

    /**
     * 关闭事件.
     *
     * @param evt BeforeClosedEvent
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        String isExceed = this.getView().getPageCache().get(IS_EXCEED);
        // 超过数量限制，则不关闭弹窗，给出提示。
        if (isExceed != null) {
            Object residue = this.getView().getFormShowParameter().getCustomParam("residue");
            this.getView().showTipNotification(
                    ResManager
                            .loadKDString("最多可选择%s条数据执行。", "MotionListPlugin_0", "sihc-soecadm-formplugin",
                                    residue));
            // The flag is cleared before the close is cancelled so that it does not block a later
            // close. It is set again only if the next OK click is still over the limit.
            this.getView().getPageCache().remove(IS_EXCEED);
            evt.setCancel(true);
        }
    }

}
