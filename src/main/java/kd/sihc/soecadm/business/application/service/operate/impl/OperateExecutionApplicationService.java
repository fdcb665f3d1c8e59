/*
 * Runs the follow-up of list and form operations after they succeed. The convo and out-audit list
 * hooks share openInputPage, which narrows the successful ids to pending bills and opens a modal
 * single or multi input form. That form's close callback goes to the given list plugin class. The
 * publication hook dispatches on operation key: entering links people to a batch, pushing marks
 * batches pushed and published (at once or after a Yes/No confirm), preview and submit pass rich
 * text between pages through page cache, and result entry opens a result form whose OK writes
 * results to batch rows and people.
 */
package kd.sihc.soecadm.business.application.service.operate.impl;

import kd.sihc.soecadm.common.enums.publication.PubOperateEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Collections;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.common.enums.convo.ConvoOperateEnum;
import kd.sihc.soecadm.common.enums.outaudit.OutAuditOperateEnum;

public class OperateExecutionApplicationService implements IOperateExecutionApplicationService {

    @Override
    public void convoOperationExecution(List<Object> successPkIds, AbstractOperate operate, IFormView view) {
        // Other operation keys do nothing here.
        if (ConvoOperateEnum.INPUT.getCode().equals(operate.getOperateKey())) {
            openInputPage(view, "soecadm_convo", successPkIds, "convo_id", "soecadm_inpconvo_single",
                "soecadm_inpconvo_multi", "kd.sihc.soecadm.formplugin.web.convo.ConvoListPlugin");
        }
    }

    @Override
    public void outAuditOperationExecution(List<Object> successPkIds, AbstractOperate operate, IFormView view) {
        if (OutAuditOperateEnum.INPUT.getCode().equals(operate.getOperateKey())) {
            openInputPage(view, "soecadm_outaudit", successPkIds, "outaudit_id", "soecadm_outaudit_single",
                "soecadm_outaudit_multi", "kd.sihc.soecadm.formplugin.web.outaudit.OutAuditListPlugin");
        }
    }

    /**
     * 只填写待处理（activitystatus 为 0）的单据：一条时打开单条页面（参数为id），多条时打开多条页面（参数为逗号分隔的id）
     */
    private void openInputPage(IFormView view, String entityNumber, List<Object> billIds, String paramKey,
                               String singleFormId, String multiFormId, String listPlugin) {
        // Re-queries the bills so that only those still at activitystatus "0" are opened.
        // Successful ids whose bills have moved on are dropped without notice.
        List<Long> pendingIds = java.util.Arrays.stream(new HRBaseServiceHelper(entityNumber).query("id",
                new QFilter[]{new QFilter("id", "in", billIds), new QFilter("activitystatus", "=", "0")}))
            .map(bill -> bill.getLong("id")).collect(Collectors.toList());
        if (pendingIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选单据均不是待处理状态。",
                "OperateExecutionApplicationService_0", "sihc-soecadm-business"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // For example, if three bills succeed and one is pending, the single form opens with that
        // id. If two are pending, the multi form opens with "id1,id2".
        if (pendingIds.size() == 1) {
            showParameter.setFormId(singleFormId);
            showParameter.setCustomParam(paramKey, pendingIds.get(0));
        } else {
            showParameter.setFormId(multiFormId);
            showParameter.setCustomParam(paramKey,
                pendingIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        // The close callback's action id is the opened form id, so the list plugin can tell which
        // input page closed.
        showParameter.setCloseCallBack(new CloseCallBack(listPlugin, showParameter.getFormId()));
        view.showForm(showParameter);
    }

    /**
     * Entering a batch links its people to it (in publication, "1") and frees the ones taken out; pushing sends
     * batches to the publication system (asked first on the list); preview opens the content; entering results
     * opens the result page of the chosen people, whose OK writes the results back.
     */
    @Override
    public void pubBatOperationExecution(AfterDoOperationEventArgs args, IFormView view) {
        String key = args.getOperateKey();
        // All three save keys are handled the same way: the people are relinked, then a success
        // tip is shown.
        if (PubOperateEnum.BAR_ENTERSAVE.getCode().equals(key) || PubOperateEnum.BTN_SAVE.getCode().equals(key)
            || PubOperateEnum.BAR_SAVE.getCode().equals(key)) {
            linkPubPers(view);
            view.showSuccessNotification(ResManager.loadKDString("录入成功。", "OperateExecutionApplicationService_1",
                "sihc-soecadm-business"));
        } else if (PubOperateEnum.BTN_ENTERANDPUSH.getCode().equals(key) || PubOperateEnum.BAR_PUSHPUB.getCode().equals(key)) {
            linkPubPers(view);
            // Enter-and-push links the people first, then pushes the batch open in the form, by
            // its id.
            pushPubBats(view, Collections.singletonList(view.getModel().getDataEntity().getLong("id")));
        } else if (PubOperateEnum.TBL_PUSHPUB.getCode().equals(key)) {
            // Selected list rows can share a primary key, so ids are made distinct. The confirm
            // text and the push then count batches, not rows.
            List<Long> ids = args.getListSelectedData().stream().map(row -> (Long) row.getPrimaryKeyValue())
                .distinct().collect(Collectors.toList());
            AbstractOperate operate = (AbstractOperate) args.getSource();
            // With option is_push "1" the batches are pushed at once. Otherwise the ids go to page
            // cache "pubbatid" as a comma list, and a Yes/No confirm with callback id TBL_PUSHPUB
            // is raised, leaving the push to whatever handles that callback.
            if ("1".equals(operate.getOption().getVariableValue("is_push", null))) {
                pushPubBats(view, ids);
            } else {
                view.getPageCache().put("pubbatid", ids.stream().map(String::valueOf).collect(Collectors.joining(",")));
                view.showConfirm(String.format(ResManager.loadKDString("确定推送所选的%s个公示批次吗？",
                    "OperateExecutionApplicationService_2", "sihc-soecadm-business"), ids.size()),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(PubOperateEnum.TBL_PUSHPUB.getCode()));
            }
        } else if (PubOperateEnum.BAR_PREVIEW.getCode().equals(key) || PubOperateEnum.BTN_PREVIEW.getCode().equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("soecadm_pubview");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack("kd.sihc.soecadm.formplugin.web.publication.PubBatPlugin",
                "soecadm_pubview"));
            view.showForm(parameter);
            // The child page exists only after showForm, so its cache is filled here with the
            // template page id kept under tmpl_pageId. The child's "pageId" entry is what
            // BAR_SUBMIT later reads on that page to reach the template view and its emailrichtext
            // editor.
            view.getView(parameter.getPageId()).getPageCache().put("pageId", view.getPageCache().get("tmpl_pageId"));
        } else if (PubOperateEnum.BAR_SUBMIT.getCode().equals(key)) {
            // Runs on the preview page. It reads the editor text from the page whose id sits in
            // this page's cache, returns the text to the parent through the pubview close
            // callback, then closes.
            RichTextEditor editor = view.getView(view.getPageCache().get("pageId")).getControl("emailrichtext");
            view.returnDataToParent(editor.getText());
            view.close();
        } else if (PubOperateEnum.BAR_ENTERRESULT.getCode().equals(key)) {
            openEnterResult(view);
        } else if (PubOperateEnum.BTN_RESULTOK.getCode().equals(key)) {
            saveResults(view);
        }
    }

    /** Entering and pushing from a person's page pushes the person's batch. */
    @Override
    public void pubPerOperationExecution(AfterDoOperationEventArgs args, IFormView view) {
        if (PubOperateEnum.BAR_ENTERANDPUSH.getCode().equals(args.getOperateKey())) {
            // A person whose pubbatid is 0 belongs to no batch, so there is nothing to push.
            long pubBatId = view.getModel().getDataEntity().getLong("pubbatid");
            if (pubBatId == 0L) {
                view.showTipNotification(ResManager.loadKDString("待公示人员尚未录入公示批次。",
                    "OperateExecutionApplicationService_3", "sihc-soecadm-business"));
                return;
            }
            pushPubBats(view, Collections.singletonList(pubBatId));
        }
    }

    /** The batch's people go into publication under it; the people taken out of it (page cache "pubperid") go back. */
    private void linkPubPers(IFormView view) {
        DynamicObject pubBat = view.getModel().getDataEntity(true);
        HRBaseServiceHelper pubPerHelper = new HRBaseServiceHelper("soecadm_pubper");
        List<Long> inBatch = pubBat.getDynamicObjectCollection("per_entity").stream()
            .map(row -> row.getLong("pubperid")).collect(Collectors.toList());
        String removed = view.getPageCache().get("pubperid");
        // Page cache pubperid holds a comma list of ids removed from the entry. Ids that were put
        // back into the batch since then are filtered out so they are not freed. For example,
        // "5,7" with 7 back in the entry frees only 5. A missing or empty entry frees nobody.
        List<Long> out = removed == null || removed.isEmpty() ? new ArrayList<>()
            : Arrays.stream(removed.split(",")).map(Long::valueOf).filter(id -> !inBatch.contains(id))
                .collect(Collectors.toList());
        for (DynamicObject pubPer : pubPerHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", inBatch)})) {
            pubPer.set("pubbatid", pubBat.getLong("id"));
            pubPer.set("activitystatus", "1");
            pubPerHelper.updateOne(pubPer);
        }
        for (DynamicObject pubPer : pubPerHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", out)})) {
            pubPer.set("pubbatid", 0L);
            pubPer.set("activitystatus", "0");
            pubPerHelper.updateOne(pubPer);
        }
        // The cache entry is cleared after use, so the next save starts a new removal list.
        view.getPageCache().remove("pubperid");
    }

    /** Sends the batches to the publication system: pushed and published. */
    private void pushPubBats(IFormView view, List<Long> pubBatIds) {
        HRBaseServiceHelper pubBatHelper = new HRBaseServiceHelper("soecadm_pubbat");
        DynamicObject[] pubBats = pubBatHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", pubBatIds)});
        // Both push and publication status are set to "1" without checking the current state. The
        // count shown is the number of batches found, which can be fewer than the ids passed.
        for (DynamicObject pubBat : pubBats) {
            pubBat.set("pushstatus", "1");
            pubBat.set("pubstatus", "1");
            pubBatHelper.updateOne(pubBat);
        }
        view.showSuccessNotification(String.format(ResManager.loadKDString("已推送%s个公示批次。",
            "OperateExecutionApplicationService_4", "sihc-soecadm-business"), pubBats.length));
    }

    /** Opens the result page of the people chosen in the batch: one person, or several. */
    private void openEnterResult(IFormView view) {
        int[] rows = ((EntryGrid) view.getControl("per_entity")).getSelectRows();
        if (rows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OperateExecutionApplicationService_5",
                "sihc-soecadm-business"));
            return;
        }
        // Selected grid indexes are turned into the entry rows' ids, passed as one id or
        // comma-joined, as in openInputPage.
        List<Long> perEntryIds = Arrays.stream(rows).mapToObj(row -> view.getModel().getEntryRowEntity("per_entity", row)
            .getLong("id")).collect(Collectors.toList());
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (perEntryIds.size() == 1) {
            parameter.setFormId("soecadm_enterpub_single");
            parameter.setCustomParam("perentryid", perEntryIds.get(0));
        } else {
            parameter.setFormId("soecadm_enterpub_multi");
            parameter.setCustomParam("perentryid", perEntryIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        view.showForm(parameter);
    }

    /**
     * Writes the entered results to the batches' person rows and to the people (completed, "2"); a batch
     * whose every person has a result is completed. The page closes and its parent reloads.
     */
    private void saveResults(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity(true);
        // The multi result page has a per_entity entry of results, while the single page is itself
        // one result. Both become one list read through the same fields, perentryid and pubperid.
        List<DynamicObject> results = data.containsProperty("per_entity") ? new ArrayList<>(data.getDynamicObjectCollection("per_entity"))
            : Collections.singletonList(data);
        HRBaseServiceHelper pubBatHelper = new HRBaseServiceHelper("soecadm_pubbat");
        HRBaseServiceHelper pubPerHelper = new HRBaseServiceHelper("soecadm_pubper");
        String[] fields = {"isrecfb", "isinitinvest", "investsit", "notinvestrsn", "pubresult"};
        for (DynamicObject result : results) {
            // Each result loads its batch by entry row id and its person by pubperid, and a result
            // missing either is skipped without a message. Results of the same batch reload and
            // resave it each time, so later results see earlier ones.
            DynamicObject pubBat = pubBatHelper.loadDynamicObject(new QFilter[]{
                new QFilter("per_entity.id", "=", result.getLong("perentryid"))});
            DynamicObject pubPer = pubPerHelper.loadSingle(result.getLong("pubperid"));
            if (pubBat == null || pubPer == null) {
                continue;
            }
            for (DynamicObject row : pubBat.getDynamicObjectCollection("per_entity")) {
                if (row.getLong("id") == result.getLong("perentryid")) {
                    for (String field : fields) {
                        // Only fields present on the result page are copied. A page lacking, for
                        // example, notinvestrsn leaves that column as it was.
                        if (result.containsProperty(field)) {
                            row.set(field, result.get(field));
                        }
                    }
                }
            }
            // A batch is marked "3" only once every per_entity row has a nonempty pubresult;
            // otherwise pubstatus is left unchanged.
            if (pubBat.getDynamicObjectCollection("per_entity").stream()
                .allMatch(row -> !HRStringUtils.isEmpty(row.getString("pubresult")))) {
                pubBat.set("pubstatus", "3");
            }
            pubBatHelper.updateOne(pubBat);
            for (String field : fields) {
                if (result.containsProperty(field)) {
                    pubPer.set(field, result.get(field));
                }
            }
            // The person is set to "2" even when the result page left pubresult empty.
            pubPer.set("activitystatus", "2");
            pubPerHelper.updateOne(pubPer);
        }
        // The parent is taken before closing, then refreshed so its list or form shows the new
        // statuses.
        IFormView parent = view.getParentView();
        view.close();
        if (parent != null) {
            parent.invokeOperation("refresh");
            parent.showSuccessNotification(ResManager.loadKDString("公示结果已录入。", "OperateExecutionApplicationService_6",
                "sihc-soecadm-business"));
        }
    }
}
