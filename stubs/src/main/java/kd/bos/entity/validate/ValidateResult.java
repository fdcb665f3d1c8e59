// Stand-in for the platform class kd.bos.entity.validate.ValidateResult: the failures one validator found.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateInfo;

public class ValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<OperateInfo> allErrorInfo = new ArrayList<>();

    public List<OperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateInfo info) {
        allErrorInfo.add(info);
    }
}
