/*
 * A list plugin for investigation records. It limits how many rows an operation may use, opens the
 * record form after add_invrecord succeeds, refreshes after finish_invrecord_list, and pins the
 * headsculpture and fullname columns. Operation result messages pass through
 * OperateResultNumberConvertName for the soecadm_invrecord entity before the rest of
 * afterDoOperation runs.
 */
package kd.sihc.soecadm.formplugin.web.investireport;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

public class InvestigationRecordList extends HRCoreBaseBillList implements ListSelectCountCheck {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (FormOperate)args.getSource();
        String opKey = operate.getOperateKey();
        // The shared selection-count check runs first; add_invrecord then also allows at most one
        // selected row.
        listSelectCountCheck(getView(), args, this.getSelectedRows());
        if ("add_invrecord".equals(opKey) && this.getSelectedRows().size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("只能选择一条数据录入考察纪实。","InvestigationRecordList_0","sihc-soecadm-formplugin", new Object[0]));
            // Cancelling stops the operation, so with two or more rows selected no record entry is
            // started.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_invrecord");
        AbstractOperate operate = (FormOperate)args.getSource();
        String opKey = operate.getOperateKey();
        if ("add_invrecord".equals(opKey) && args.getOperationResult().isSuccess()) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("soecadm_invrecord");
            // The form opens on the focused row's primary key, not on a selected-rows list. It
            // opens in edit status on a new main tab.
            showParameter.setPkId(this.getFocusRowPkId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
        if("finish_invrecord_list".equals(opKey)){
            // The refresh runs whether or not the finish operation succeeded.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        BillList billList = this.getView().getControl("billlistap");
        List<Map<String, Object>> listColumn = billList.getListFieldsControlColumns();
        List<Map<String, Object>> col = Lists.newArrayListWithExpectedSize(listColumn.size());
        for (Map<String, Object> map : listColumn) {
            String fieldKey = (String)map.get("listFieldKey");
            if("headsculpture".equals(fieldKey) || "fullname".equals(fieldKey)){
                // replace only changes an existing "fixed" entry, so a column map without that key
                // stays unfixed.
                map.replace("fixed",Boolean.TRUE);
            }
            col.add(map);
        }
        // Every column map is copied in its original order, so only the two named columns change.
        billList.setListFieldsControlColumns(col);
    }
}
