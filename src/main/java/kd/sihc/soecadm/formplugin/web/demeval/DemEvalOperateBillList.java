/*
 * Adds list-view checks for completing and deleting democratic evaluation tasks. Completion
 * requires exactly one selected task whose status is "2". The task's realorcryptonym value then
 * picks the named or the anonymous check for evaluators who have not submitted. If evaluators are
 * missing, the operation is cancelled and a confirm dialog is shown, and a Yes answer completes
 * the task through confirmCallBack. Otherwise the operation proceeds, and afterDoOperation
 * completes the task on success. Delete is cancelled when more than 200 rows are selected.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;
import kd.sihc.soecadm.business.application.service.demeval.impl.DemEvalApplicationServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;

public class DemEvalOperateBillList extends HRCoreBaseBillList {
    /**
     * COMP_MAP belongs to this instance, so key "1" (realCompHandle) and key "2" (anonCompHandle)
     * act on this list's own view even while other lists are open.
     */
    public DemEvalOperateBillList() {
        COMP_MAP.put("1", (BiConsumer<DynamicObject, BeforeDoOperationEventArgs>)this::realCompHandle);
        COMP_MAP.put("2", (BiConsumer<DynamicObject, BeforeDoOperationEventArgs>)this::anonCompHandle);
    }
    /**
     * This limit is used by the delete check only.
     */
    private static final Integer MAX_SELECTED_LIST = 200;
    private static final IDemEvalQueryService demEvalQueryService = new DemEvalQueryServiceImpl();
    private static final IDemEvalApplicationService demEvalApplicationService = new DemEvalApplicationServiceImpl();
    /**
     * The map is keyed by the task's realorcryptonym value, and only the keys put in the
     * constructor exist.
     */
    private final Map<String, BiConsumer<DynamicObject, BeforeDoOperationEventArgs>> COMP_MAP = new HashMap<>();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Dispatch is by operation key, and every other operation passes through untouched.
        if ("tbl_compdemeval".equals(operate.getOperateKey())) {
            compDemEvalHandle(args);
        } else if ("delete".equals(operate.getOperateKey())) {
            delDemEvalHandle(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // This is reached only when beforeDoOperation did not cancel, meaning no evaluator was
        // missing, so completion runs right after the platform operation succeeds.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess() && "tbl_compdemeval".equals(args.getOperateKey())) {
            compDemEvalHandle();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // This is the confirm path: the operation was already cancelled, so completion runs here
        // instead, and only on a Yes result for this callback id.
        if ("tbl_compdemeval".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            compDemEvalHandle();
        }
    }

    /**
     * Both completion paths end here. The method reads the current selection again, loads those
     * tasks and passes them to compDemEval.
     */
    private void compDemEvalHandle() {
        ListSelectedRowCollection selectedRowList = this.getSelectedRows();
        List<Long> demEvalIdList = selectedRowList.stream().map(selectedRow -> (Long)selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        List<DynamicObject> demEvalList = demEvalQueryService.getDemEvalByIdList(demEvalIdList);
        demEvalApplicationService.compDemEval(demEvalList, this.getView());
    }

    private void delDemEvalHandle(BeforeDoOperationEventArgs args) {
        ListView listView = (ListView) this.getView();
        //获取列表单据标识集合
        ListSelectedRowCollection selectedRowList = listView.getSelectedRows();
        // The limit is inclusive: 200 selected rows pass, while 201 show the tip and cancel the
        // delete.
        if (MAX_SELECTED_LIST < selectedRowList.size()) {
            listView.showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。", "OperateExecutionApplicationService_0", "sihc-soecadm-business", MAX_SELECTED_LIST));
            args.setCancel(Boolean.TRUE);
        }
    }

    private void compDemEvalHandle(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        ListView listView = (ListView) this.getView();
        //获取列表单据标识集合
        ListSelectedRowCollection selectedRowList = listView.getSelectedRows();
        // Any selection other than exactly one row cancels the operation. The code below reads only the first row.
        if (1 != selectedRowList.size()) {
            listView.showTipNotification(ResManager.loadKDString("只能选择一条民主测评任务%s。", "DemEvalOperateBillList_2", "sihc-soecadm-business", operate.getOperateName()));
            args.setCancel(Boolean.TRUE);
            return;
        }
        Long demEvalId = (Long)selectedRowList.get(0).getPrimaryKeyValue();
        // The task is loaded fresh, so the status check uses the stored value, not the list cell.
        DynamicObject demEval = demEvalQueryService.getDemEvalById(demEvalId);
        // 判断民主测评任务状态是否为进行中
        if (!"2".equals(demEval.getString("evaltaskstatus"))) {
            listView.showTipNotification(ResManager.loadKDString("仅进行中的测评任务允许%s。", "DemEvalOperateBillList_3", "sihc-soecadm-business", operate.getOperateName()));
            args.setCancel(Boolean.TRUE);
            return;
        }
        // The chosen handler decides whether to cancel. If it does not, the platform operation
        // proceeds and afterDoOperation completes the task.
        COMP_MAP.get(demEval.getString("realorcryptonym")).accept(demEval, args);
    }

    private void anonCompHandle(DynamicObject demEval, BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // 有评价者尚未提交评价
        ResponseDTO<?> resDTO = demEvalApplicationService.getAnonIncompleteEvaluator(demEval, this.getView());
        // The anonymous check returns no names, so the prompt says only that some evaluators have
        // not taken part.
        if (!resDTO.getSuccess()) {
            String errorMsg = ResManager.loadKDString("当前测评任务中存在未参与的评价者，是否继续%s？", "DemEvalOperateBillList_4", "sihc-soecadm-formplugin", operate.getOperateName());
            // The callback id equals the operation key, which is what confirmCallBack tests to
            // recognise this answer.
            this.getView().showConfirm(errorMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tbl_compdemeval"));
            // The operation is cancelled now, and the user's answer restarts completion through
            // confirmCallBack rather than through the operation.
            args.setCancel(Boolean.TRUE);
        }
    }

    private void realCompHandle(DynamicObject demEval, BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // 有评价者尚未提交评价
        ResponseDTO<List<String>> resDTO = demEvalApplicationService.getIncompleteEvaluator(demEval, this.getView());
        if (!resDTO.getSuccess()) {
            String errorMsg;
            // More than three names are cut to the first three plus the total count. For example,
            // five names A to E show "A、B、C" and 5, while three or fewer names are all listed.
            if (resDTO.getResult().size() > 3) {
                String perMsg = Joiner.on("、").join(resDTO.getResult().subList(0, 3));
                errorMsg = ResManager.loadKDString("当前测评任务中%s等%s人未参与评价，是否继续%s？", "DemEvalOperateBillList_1", "sihc-soecadm-formplugin", perMsg, resDTO.getResult().size(), operate.getOperateName());
                this.getView().showConfirm(errorMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tbl_compdemeval"));
            } else {
                errorMsg = ResManager.loadKDString("当前测评任务中%s未参与评价，是否继续%s？", "DemEvalOperateBillList_0", "sihc-soecadm-formplugin", Joiner.on("、").join(resDTO.getResult()), operate.getOperateName());
                this.getView().showConfirm(errorMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tbl_compdemeval"));
            }
            // This follows the same cancel-then-confirm pattern as the anonymous case, using the
            // same callback id.
            args.setCancel(Boolean.TRUE);
        }
    }
}
