// Stand-in for the platform class kd.bos.form.operate.EntityOperate: an operation on a form's entity data, source of the operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class EntityOperate extends FormOperate {
    public EntityOperate(String operateKey, String operateType, OperateOption option, IFormView view) {
        super(operateKey, operateType, option, view);
    }
}
