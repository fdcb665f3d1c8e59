/*
 * Sets toolbar visibility from the form status and oabillstatus. New forms show save and syncoa
 * and hide delete. Edit forms show save only when oabillstatus is A and end with delete hidden.
 * View forms hide save and delete and show syncoa, and staginglb is hidden only for new forms.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 批量拟文申请单编辑插件类
 */

public class DispBatchOAEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String oaStatus = getModelValStr("oabillstatus");
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(Boolean.TRUE, "bar_save", "syncoa");
            this.getView().setVisible(Boolean.FALSE, "bar_del");
        }else if (OperationStatus.EDIT.equals(status)) {
            this.getView().setVisible("A".equals(oaStatus), "bar_save");
            this.getView().setVisible(!"C".equals(oaStatus), "bar_del");
            this.getView().setVisible(Boolean.FALSE, "bar_del");
        }else if (OperationStatus.VIEW.equals(status)) {
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_del");
            this.getView().setVisible(Boolean.TRUE, "syncoa");
        }
        this.getView().setVisible(!OperationStatus.ADDNEW.equals(status), "staginglb");
    }

}
