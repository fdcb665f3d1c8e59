// Stand-in for the product-layer interface kd.sihc.soebs.common.util.OperateResultRecordLog: writes the failures of an operation to the log.
package kd.sihc.soebs.common.util;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public interface OperateResultRecordLog {
    Log LOG = LogFactory.getLog(OperateResultRecordLog.class);

    default void recordFailLog(AfterDoOperationEventArgs args, AbstractOperate operate, IFormView view) {
        OperationResult result = args.getOperationResult();
        if (result == null || result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty()) {
            return;
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            LOG.info("{} {} {}: {}", view.getEntityId(), operate.getOperateKey(), info.getPkValue(), info.getMessage());
        }
    }
}
