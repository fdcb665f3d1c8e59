// Stand-in for the platform class kd.bos.entity.operate.Submit: the submit operation, source of its operation events.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class Submit extends kd.bos.form.operate.EntityOperate {
    public Submit(String operateKey, String operateType, OperateOption option, IFormView view) {
        super(operateKey, operateType, option, view);
    }
}
