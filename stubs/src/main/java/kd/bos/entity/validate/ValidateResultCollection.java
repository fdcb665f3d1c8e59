// Stand-in for the platform class kd.bos.entity.validate.ValidateResultCollection: validation failures of an operation.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;

public class ValidateResultCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<ValidateResult> validateErrors = new ArrayList<>();
    private String message;

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(String message, Object pkValue) {
        ValidateResult r = new ValidateResult();
        r.addErrorInfo(new OperateInfo(message, pkValue));
        validateErrors.add(r);
    }

    public List<IOperateInfo> getAllErrorInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        for (ValidateResult r : validateErrors) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
