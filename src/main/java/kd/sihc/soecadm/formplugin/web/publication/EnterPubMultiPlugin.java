/*
 * Fills a batch result-entry form with one grid row per stored person entry, whose ids arrive as a
 * comma-separated "perentryid" show parameter, and pins the name and number columns. Both steps
 * run in beforeBindData, so the rows are in the model before the form first renders. During
 * registerListener the plugin registers itself as tips listener on two controls, so beforeShowTips
 * runs when their tips open: it cancels the tip with a notice when no grid row is selected, and
 * attaches op_key "pub_batchinput" as the tip parameters. Every successful operation except
 * refresh goes to the shared operate service.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.operate.impl.OperateExecutionApplicationService;
import kd.sihc.soecadm.business.queryservice.publication.IPubQueryService;
import kd.sihc.soecadm.business.queryservice.publication.impl.PubQueryService;

/**
 * 录入结果(批量)插件
 *
 *
 * */
public class EnterPubMultiPlugin extends AbstractFormPlugin implements TipsListener {
    /**
     * Static fields, so every instance of this plugin shares the same query and operate service
     * objects.
     */
    private static final IPubQueryService pubQueryService = new PubQueryService();
    private static final IOperateExecutionApplicationService operateService = new OperateExecutionApplicationService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the advanced container and its toolbar send their tip events to beforeShowTips and
        // afterShowTips on this plugin.
        AdvContainer advconAp = this.getView().getControl("advconap");
        advconAp.addTipsListener(this);
        Toolbar toolBar = this.getView().getControl("advcontoolbarap");
        toolBar.addTipsListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        //基础信息赋值
        this.setValueHandle();
        // Columns are frozen after the rows are filled, and still before binding, so the first
        // render already shows them fixed.
        this.setColumnHandle();
    }

    /**
     * 设置需要冻结列
     */
    private void setColumnHandle() {
        EntryGrid entryGrid = this.getView().getControl("per_entity");
        // If the per_entity grid control is null, the freeze step is skipped instead of failing.
        Optional.ofNullable(entryGrid).ifPresent(entry -> {
            // Fixing name and number keeps each person's identity visible while the other result
            // columns scroll.
            entry.setColumnProperty("name", "isFixed", true);
            entry.setColumnProperty("number", "isFixed", true);
        });
    }

    /**
     * 设置基本信息赋值
     */
    private void setValueHandle() {
        // The parameter must be a comma-separated list of numeric ids, e.g. "101,102" gives [101,
        // 102]. A missing parameter or a non-numeric piece stops loading with an exception.
        String perEntryIdStr = (String) this.getView().getFormShowParameter().getCustomParam("perentryid");
        List<Long> perEntryIdList = Arrays.stream(perEntryIdStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
        List<DynamicObject> perEntryList = pubQueryService.getPerEntryByPerEntryIdList(perEntryIdList);
        // New rows are appended after any rows the entry already holds, so the start index is the
        // current row count. With 2 existing rows and 3 fetched entries, values go to rows 2, 3
        // and 4.
        DynamicObjectCollection existsPerList = this.getModel().getDataEntity(true).getDynamicObjectCollection("per_entity");
        // AtomicInteger lets the lambda below advance the index, since a lambda can only capture
        // effectively final locals.
        AtomicInteger index = new AtomicInteger(existsPerList.size());
        // Blank rows are created in one batch, one per fetched entry, before any value is written
        // to them.
        this.getModel().batchCreateNewEntryRow("per_entity", perEntryList.size());
        // Grid order follows the list returned by the query service.
        perEntryList.forEach(perEntry -> {
            this.getModel().setValue("name", perEntry.get("pubpername"), index.get());
            this.getModel().setValue("number", perEntry.get("pubperno"), index.get());
            this.getModel().setValue("investsit", perEntry.get("investsit"), index.get());
            this.getModel().setValue("notinvestrsn", perEntry.get("notinvestrsn"), index.get());
            this.getModel().setValue("pubresult", perEntry.get("pubresult"), index.get());
            this.getModel().setValue("pubperid", perEntry.get("pubperid"), index.get());
            // The row's perentryid takes the fetched entry's own primary key id.
            this.getModel().setValue("perentryid", perEntry.get("id"), index.get());
            // The index is advanced only after all seven fields are set, so each entry's values
            // land on one row.
            index.getAndIncrement();
        });
    }


    //操作后事件
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Refresh is excluded, so reloading the form does not start batch execution.
        if ("refresh".equals(args.getOperateKey())) {
            return;
        }
        // The event args and the view go to pubBatOperationExecution, the same call the
        // single-entry and batch list plugins make.
        if (args.getOperationResult().isSuccess()) {
            operateService.pubBatOperationExecution(args, this.getView());
        }
    }

    /**
     * 录入
     *
     * @param beforeShowTipsEvent
     */
    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        EntryGrid entryGrid = this.getView().getControl("per_entity");
        int[] selectRows = entryGrid.getSelectRows();
        // An empty selection shows a localized notice and cancels the tip.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CommonMsg_0", "sihc-soecadm-formplugin", new Object[0]));
            beforeShowTipsEvent.setCancel(true);
        }
        // The op_key map is set as the event's parameters even when the event was cancelled above.
        Map<String, Object> custom = new HashMap<>(16);
        custom.put("op_key", "pub_batchinput");
        beforeShowTipsEvent.setParamsMap(custom);
    }

    /**
     * Nothing needs doing after the tip opens; the empty body only satisfies TipsListener.
     */
    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }
}
