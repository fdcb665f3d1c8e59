// Stand-in for the platform class kd.bos.entity.operate.result.OperateErrorInfo: one error of an operation, with its error code.
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {
    private static final long serialVersionUID = 1L;
    private String errorCode;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, String message, Object pkValue) {
        super(message, pkValue);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
