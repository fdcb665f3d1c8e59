/*
 * Before any operation on a single bill, this checks the current model's "authentry": if it is
 * null or empty, or its first row has an empty "authorg", the operation skips its data-permission
 * check.
 */
package kd.sihc.soecadm.formplugin.web.common;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;

/**
 * Desc 将各事务性业务事件单据插件相同的代码抽象出来
 */
public  class ActivityBillCommonPermEdit extends HRCoreBaseBillEdit implements ActivityBillCommConstants {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("authentry");
        // Only the first authentry row is examined, so an org set in a later row while the first
        // is empty still skips the check.
        if(entryEntity==null || entryEntity.size()==0 || HRObjectUtils.isEmpty(entryEntity.get(0).get("authorg"))){
            //跳过当前操作的数据权限校验
            formOperate.getOption().setVariableValue("skipCheckDataPermission",String.valueOf(true));
        }
    }
}
