/*
 * Fills a single result-entry form from the one stored person entry chosen by the "perentryid"
 * show parameter, and passes every successful operation other than refresh to the shared operate
 * service. Loading happens in beforeBindData, so the fields hold the stored values when the form
 * first renders.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.operate.impl.OperateExecutionApplicationService;
import kd.sihc.soecadm.business.queryservice.publication.IPubQueryService;
import kd.sihc.soecadm.business.queryservice.publication.impl.PubQueryService;

/**
 * 录入结果(单条)插件
 *
 *
 * */
public class EnterPubSinglePlugin extends AbstractFormPlugin {
    private static final IPubQueryService pubQueryService = new PubQueryService();
    private static final IOperateExecutionApplicationService operateService = new OperateExecutionApplicationService();

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        this.setValueHandle();
    }

    //操作后事件
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Refresh is skipped as in the batch plugin, so reloading does not rerun execution.
        if ("refresh".equals(args.getOperateKey())) {
            return;
        }
        if (args.getOperationResult().isSuccess()) {
            operateService.pubBatOperationExecution(args, this.getView());
        }
    }

    /**
     * 基本信息设置
     */
    private void setValueHandle() {
        // Unlike the batch form, the parameter here must already be a Long; any other type fails
        // the cast with ClassCastException.
        Long perEntryId = (Long) this.getView().getFormShowParameter().getCustomParam("perentryid");
        // The result is used without a null check, so the id must match an existing entry.
        DynamicObject perEntry = pubQueryService.getPerEntryByPerEntryId(perEntryId);
        this.getModel().setValue("investsit", perEntry.get("investsit"));
        this.getModel().setValue("notinvestrsn", perEntry.get("notinvestrsn"));
        this.getModel().setValue("pubresult", perEntry.get("pubresult"));
        this.getModel().setValue("pubperid", perEntry.get("pubperid"));
        this.getModel().setValue("perentryid", perEntry.get("id"));
    }
}
