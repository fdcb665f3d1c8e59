/*
 * Before binding, sets which parts of the disposition-batch sign-off form are visible according to
 * the form's operation status. The unsubmit button is hidden first. In view status it is shown
 * only when outmsgexam is true and billstatus is "B". In add-new status "approvalflex" and
 * "staginglb" are hidden, and "staginglb" is shown in every other status.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 处分批次签报单编辑界面
 */
public class DispBatchApprovalEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // The status comes from the show parameter, so the same form gets a different layout when
        // opened for add-new or for viewing.
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        // 隐藏撤销按钮
        getView().setVisible(false, "bar_unsubmit");
        // 根据操作状态判断显示
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            // 隐藏是否关联OA审批
            getView().setVisible(false,"approvalflex");
        } else if (OperationStatus.VIEW.equals(operationStatus)) {
            // 查看状态下，outmsgexam 为是且单据状态为 B 时显示撤销按钮
            String billStatus = getModelValStr("billstatus");
            // This is the only place the unsubmit button is shown again, so in any status other
            // than view it stays hidden.
            getView().setVisible((Boolean) getModelVal("outmsgexam") && "B".equals(billStatus),"bar_unsubmit");
        }
        // 新增状态下隐藏 staginglb
        getView().setVisible(!OperationStatus.ADDNEW.equals(operationStatus),"staginglb");
    }
}
