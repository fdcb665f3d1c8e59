/*
 * Plugs the personal report verification list (soecadm_personalrep) into the shared
 * ISubCheckCommonList behaviour. It supplies the REPVER operation key and caption, the list view
 * and the entity number. Data packaging, after-operation handling and bill opening are delegated
 * to the interface's doAfterDoOperation, doBeforeShowBill and setConobssplice. After any popup
 * closes, the list is refreshed.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;

/**
 * 个人报告核查列表（soecadm_personalrep）
 */
public class SubCheckRepverListPlugin extends HRCoreBaseBillList implements ISubCheckCommonList {
    private static final Log log = LogFactory.getLog(SubCheckRepverListPlugin.class);

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // setConobssplice runs only after the base class has packaged the row data.
        setConobssplice(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        doAfterDoOperation(afterDoOperationEventArgs, this);
    }

    @Override
    public String getOpKey() {
        return SubCheckAreaEnum.REPVER.getAreaKey();
    }

    @Override
    public String getPopName() {
        return SubCheckAreaEnum.REPVER.getAreaName();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The refresh runs after the base handling for every closed popup, whatever its action id
        // or return data.
        super.closedCallBack(closedCallBackEvent);
        this.getView().invokeOperation("refresh");
    }

    @Override
    public IListView getListView() {
        // The cast assumes this plugin is attached to a list view.
        return (IListView) this.getView();
    }

    @Override
    public String getEntityNum() {
        return "soecadm_personalrep";
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        doBeforeShowBill(e);
    }
}
