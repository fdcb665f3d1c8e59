// Stand-in for the platform class kd.bos.entity.validate.ValidateResult: the failures one validator found.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(IOperateInfo info) {
        allErrorInfo.add(info);
    }
}
