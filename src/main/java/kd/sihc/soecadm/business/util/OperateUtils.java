package kd.sihc.soecadm.business.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/**
 * 操作相关的工具
 */
public class OperateUtils {

    /** Runs an operation of the parent form (e.g. its permission operation); true when it succeeded. */
    public static boolean invokeParentOperate(IFormView view, String operateKey) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return false;
        }
        OperationResult result = parentView.invokeOperation(operateKey);
        return result != null && result.isSuccess();
    }

    /** Runs an operation of the form itself (e.g. its permission operation); true when it succeeded. */
    public static boolean invokeOperate(IFormView view, String operateKey) {
        OperationResult result = view.invokeOperation(operateKey);
        return result != null && result.isSuccess();
    }
}
