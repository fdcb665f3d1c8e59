/*
 * Handles list operations on talk records ("soecadm_convo"). After an operation whose key contains
 * "save" or "compl", the result messages are translated and the list is refreshed. For any other
 * operation with a result, the messages are translated if no row succeeded. Otherwise the default
 * message is hidden and the successful ids, the triggering operate and this view are passed to the
 * operation execution service. Closing any child form refreshes the list.
 */
package kd.sihc.soecadm.formplugin.web.convo;

import java.util.Optional;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.operate.impl.OperateExecutionApplicationService;
import kd.sihc.soecadm.business.queryservice.convo.IConvoQueryService;
import kd.sihc.soecadm.business.queryservice.convo.impl.ConvoQueryService;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p> 功能描述 任职谈话ListPlugin
 */
public class ConvoListPlugin extends HRDataBaseList {

    private static final IConvoQueryService convoQueryService = new ConvoQueryService();
    private static final IOperateExecutionApplicationService operateService = new OperateExecutionApplicationService();


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //保存或者完成
        if (args.getOperateKey().contains("save") || args.getOperateKey().contains("compl")) {
            //翻译消息
            OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_convo");
            // Refreshes after save or complete so the rows show their new state, then returns so
            // the success-id dispatch below is skipped.
            this.getView().invokeOperation("refresh");
            return;
        }
        Optional.ofNullable(args.getOperationResult()).ifPresent(operationResult -> {
            if (CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
                // 翻译消息
                OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_convo");
            } else {
                // Hides the platform's own result message before the successful rows are handed to
                // the execution service.
                args.getOperationResult().setShowMessage(false);
                operateService.convoOperationExecution(operationResult.getSuccessPkIds(),
                        (AbstractOperate) args.getSource(), this.getView());
            }
        });
    }


    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshes on every child-form close, whatever the action id or return data.
        this.getView().invokeOperation("refresh");
    }
}
