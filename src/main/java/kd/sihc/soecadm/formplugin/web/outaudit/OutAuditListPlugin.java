/*
 * Post-processes operations on the out-audit list. Keys containing save or compl show the shared
 * result message and refresh the list. For any other operation with a result, the message is shown
 * only when nothing succeeded; otherwise the succeeded ids are handed to the operation execution
 * service. Closing any child form also refreshes the list.
 */
package kd.sihc.soecadm.formplugin.web.outaudit;

import java.util.Optional;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.operate.impl.OperateExecutionApplicationService;
import kd.sihc.soecadm.business.queryservice.outaudit.IOutAuditQueryService;
import kd.sihc.soecadm.business.queryservice.outaudit.impl.OutAuditQueryService;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.collections4.CollectionUtils;

public class OutAuditListPlugin extends HRDataBaseList {

    /**
     * Static service shared by all list instances; it receives the succeeded ids of ordinary list
     * operations.
     */
    private static final IOperateExecutionApplicationService operateService = new OperateExecutionApplicationService();
    private static final IOutAuditQueryService outAuditQueryService = new OutAuditQueryService();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 保存、完成操作直接调基础提示并刷新
        if (args.getOperateKey().contains("save") || args.getOperateKey().contains("compl")) {
            OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_outaudit");
            this.getView().invokeOperation("refresh");
        } else {
            // 其他列表操作
            Optional.ofNullable(args.getOperationResult()).ifPresent(operationResult -> {
                // 无成功数据时提示操作结果
                if (CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
                    OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_outaudit");
                } else {
                    // The platform's own result message is turned off before the execution service
                    // runs on the succeeded ids.
                    args.getOperationResult().setShowMessage(false);
                    // 成功的数据交由操作执行服务处理
                    operateService.outAuditOperationExecution(operationResult.getSuccessPkIds(),
                            (AbstractOperate) args.getSource(), this.getView());
                }
            });
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshes on every closed callback, whatever its action id, so the list shows changes
        // made in popups.
        this.getView().invokeOperation("refresh");
    }

}
