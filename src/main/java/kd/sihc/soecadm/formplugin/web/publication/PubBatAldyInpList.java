/*
 * Restricts a publication batch list to pubstatus "0" rows, and reloads the list after a
 * successful push operation so it shows current statuses.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import java.util.Objects;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.common.constants.publication.PubBatConstants;
import kd.sihc.soecadm.common.enums.publication.PubOperateEnum;

/**
 * 发布批列表，只显示发布状态为0的数据
 */
public class PubBatAldyInpList extends HRCoreBaseBillList implements PubBatConstants {
    @Override
    public void setFilter(SetFilterEvent event) {
        QFilter pubStatus = new QFilter("pubstatus", "=", "0");
        // The status condition is added to the event's existing filter list, so any filters
        // already there stay in force.
        event.getQFilters().add(pubStatus);

    }

    /**
     * 操作之后执行
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRStringUtils.equals(PubOperateEnum.TBL_PUSHPUB.getCode(), args.getOperateKey())) {
            OperationResult operationResult = args.getOperationResult();
            // A null operation result is treated like a failure, so no refresh happens.
            if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
