/*
 * Lets an input or completion go through only for bills whose activitystatus is "0". Each other
 * bill gets its own error, so a mixed selection reports only the bills that are not pending.
 */
package kd.sihc.soecadm.business.application.service.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 活动单据的录入、完成校验：仅待处理（activitystatus 为 0）的单据允许操作，其余单据逐条拒绝。
 */
public class ActivityPendingValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!"0".equals(bill.getString("activitystatus"))) {
                // For example, a processed bill numbered DE001 in a completion gives a message
                // with DE001 and the operation's name.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：仅待处理的单据允许%2$s。",
                    "ActivityPendingValidator_0", "sihc-soecadm-business"), bill.getString("billno"), getOperationName()));
            }
        }
    }
}
