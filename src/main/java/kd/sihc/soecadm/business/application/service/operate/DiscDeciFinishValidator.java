/*
 * Blocks finishing a discussion-and-decision bill when its latest meeting deferred the matter. For
 * each bill, the entry row with the latest non-null meettime is found. If that row's decision code
 * is "3", an error naming the current operation is added.
 */
package kd.sihc.soecadm.business.application.service.operate;

import java.util.Comparator;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 讨论决定完成校验：最近一次会议（会议时间最晚的讨论记录）的决议为“缓议”（3）时不能完成。
 */
public class DiscDeciFinishValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Rows without a meeting time are ignored, and when none have one lastDecision is null
            // and the bill passes. If two rows share the latest time, Stream.max keeps the first
            // of them in entry order.
            String lastDecision = bill.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> Objects.nonNull(row.getDate("meettime")))
                .max(Comparator.comparing(row -> row.getDate("meettime")))
                .map(row -> row.getString("decision")).orElse(null);
            if ("3".equals(lastDecision)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("最近一次会议决议为“缓议”，无法%s。",
                    "DiscDeciFinishValidator_0", "sihc-soecadm-business"), getOperationName()));
            }
        }
    }
}
