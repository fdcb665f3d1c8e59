/*
 * Supplies the shared list behaviour for approval-step lists; implementers provide the operation
 * key, list view, popup caption and entity number. After the prefixed operation succeeds for some
 * rows, it opens a modal result popup and prunes the list selection. Several completion operations
 * refresh the list instead. It also opens rows that are not in status "0" read-only, and formats a
 * combined conclusion-and-explanation column.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.sihc.soecadm.business.domain.subcheck.service.SubCheckService;
import kd.sihc.soecadm.common.utils.StringJoinUtils;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

/**
 * @introduction 审批环节接口
 */
public interface ISubCheckCommonList extends ListSelectCountCheck {
    /**
     * 前缀
     */
    String PRE = "pre";

    default void doAfterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs, AbstractListPlugin plugin) {
        // Operation messages are converted first, so it runs for every operation, including ones
        // not handled below.
        OperateResultNumberConvertName.processOperateInfoMessage(afterDoOperationEventArgs,getEntityNum());
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The handled key is the prefix plus the implementer's key. For example, an opKey of
        // "submit" matches "presubmit".
        if ((getPreOpKey() + getOpKey()).equals(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // If no record succeeded, the framework message stays visible and no popup opens.
            if (!successPkIds.isEmpty()) {
                //屏蔽框架提示信息
                operationResult.setShowMessage(false);
                showFinishForm(operationResult, plugin);
                //选中单据成功提交单据的的列表，成功的去掉失败的保留
                clearFailRow(getListView(), getListView().getSelectedRows(), operationResult);
            }
        }
        if ("donothing_complete".equals(operateKey) || "completeverifiy_nm".equals(operateKey)
                || "donothing_save".equals(operateKey)) {
            // These three operations change records shown in the list, so a refresh reloads them.
            getListView().invokeOperation("refresh");
        }
    }

    /**
     * 非待处理状态的单据以查看状态打开
     */
    default void doBeforeShowBill(BeforeShowBillFormEvent e){
        // The primary key is assumed to be a Long; another type would fail the cast.
        long pkId = (Long) e.getParameter().getPkId();

        DynamicObject activity = SubCheckService.getInstance().queryOneData(pkId, getEntityNum());

        if (activity != null) {
            BillShowParameter parameter = e.getParameter();
            // Any status other than "0", including null, opens in view mode. If the record is not
            // found, the parameter is left unchanged.
            if (!"0".equals(activity.getString("activitystatus"))) {
                parameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * @param operationResult
     * @Description 列表提交审批结果
     */
    default void showFinishForm(OperationResult operationResult, AbstractListPlugin plugin) {
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Keys are cast to Long so the popup receives a typed id list.
        List<Long> successLongPkIds = successPkIds.stream().map(pk -> (Long) pk).collect(Collectors.toList());
        FormShowParameter showParameter = new FormShowParameter();
        String popEntityKey = getPopEntityKey(operationResult);
        showParameter.setFormId(popEntityKey);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("successPkIds", successLongPkIds);
        showParameter.setCustomParam("opKey", getOpKey());
        showParameter.setCustomParam("form_id", ((ListView) plugin.getView()).getBillFormId());
        showParameter.setCaption(getPopName());
        if (!operationResult.getAllErrorOrValidateInfo().isEmpty()) {
            // The flag tells the popup that some records failed validation; it is absent when all
            // passed.
            showParameter.setCustomParam("hasValidError", "1");
        }
        // The close callback goes to the calling plugin with opKey as the action id, so the
        // plugin's closedCallBack can tell which flow closed.
        showParameter.setCloseCallBack(new CloseCallBack(plugin,getOpKey()));
        getListView().showForm(showParameter);
    }

    /**
     * 多张单据用多人弹窗，否则用单人弹窗
     */
    default String getPopEntityKey(OperationResult operationResult) {
        String popEntityKey;
        // Two or more bill numbers choose the multi-person popup; zero or one choose the
        // single-person popup.
        if (operationResult.getBillNos().size() > 1) {
            popEntityKey = getMulPopKey();
        } else {
            popEntityKey = getSinglePopKey();
        }
        return popEntityKey;
    }

    default String getPreOpKey() {
        return PRE;
    }


    default String getSinglePopKey() {
        return "soecadm_subchecksinglepop";
    }

    default String getMulPopKey() {
        return "soecadm_subcheckmulpop";
    }

    /**
     * The operation key is used three times: as the suffix of the handled operation, as the
     * "opKey" popup parameter, and as the close callback action id.
     */
    public abstract String getOpKey();

    public abstract IListView getListView();

    public abstract String getPopName();

    public abstract String getEntityNum();



    /**
     * @param e
     * @return void
     * @Description 组合核查结论与核查说明
     */
    default void setConobssplice(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        DynamicObject rowData = e.getRowData();
        // Every other column is left with its default format.
        if ("conobssplice".equals(fieldKey)) {
            String conobs = rowData.getString("conobs");
            String versitexplan = rowData.getString("versitexplan");
            // The stored codes "A" and "B" are replaced by localized text; any other value,
            // including null, passes through unchanged.
            if ("A".equals(conobs)) {
                conobs=ResManager.loadKDString("不影响任免","ISubCheckCommonOp_0","sihc-soecadm-opplugin");
            }
            if ("B".equals(conobs)) {
                conobs=ResManager.loadKDString("影响任免","ISubCheckCommonOp_1","sihc-soecadm-opplugin");
            }
            e.setFormatValue(StringJoinUtils.getInstance().getJoinStr(conobs,versitexplan));
        }
    }


}
