// Stand-in for the platform class kd.bos.entity.operate.result.OperateInfo: one message of an operation on one bill.
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateInfo implements IOperateInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private String message;
    private Object pkValue;
    private String title;
    private String errorLevel = "Error";

    public OperateInfo() {
    }

    public OperateInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getErrorLevel() {
        return errorLevel;
    }
}
