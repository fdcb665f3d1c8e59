/*
 * Builds a read-only view page for one motion out of two embedded forms. When the page's data is
 * created, it shows the motion bill in the flexmotioninfo container and the tracking form in
 * flexmotiontrack, both fed by the billId custom parameter passed by the opener. It then activates
 * the motion info tab. A close operation closes the page.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *@description: 动议（预备会）视图
 */
public class MotionPreViewFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    //分页卡片
    private static String TAM_AP = "tabap";

    @Override
    public void registerListener(EventObject eventObject) {
        Tab tab = getView().getControl(TAM_AP);
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // The bill form opens first and the track form second; each targets its own container, so
        // neither replaces the other.
        showMotionForm("soecadm_motionpre");
        showTrackFrom();
        Tab tab = getControl(TAM_AP);
        tab.activeTab("tabmotioninfo");
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Any other operation key passes through unchanged.
        if(HRStringUtils.equals(key, "close")) {
            this.getView().close();
        }
    }
    public void showMotionForm(String motionPage) {

        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(motionPage);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexmotioninfo");
        //打开来源标识
        formShowParameter.setCustomParam("openSource", "openSourceView");
        // billId from this page's own custom parameters is passed on both as a custom parameter
        // and as the primary key, so the embedded bill loads that record in view state.
        formShowParameter.setCustomParam("billId", this.getView().getFormShowParameter().getCustomParams().get("billId"));
        formShowParameter.setPkId(this.getView().getFormShowParameter().getCustomParams().get("billId"));
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);

    }
    
    public void showTrackFrom() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_motpretrack");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexmotiontrack");
        // The track form receives the id as a string under motionid; billId must be present, since
        // toString is called on it.
        formShowParameter.setCustomParam("motionid", this.getView().getFormShowParameter().getCustomParam("billId").toString());
        this.getView().showForm(formShowParameter);
    }
}
