/*
 * Drives a bill form for one democratic evaluation task, located through the "taskid" custom
 * parameter of the form's show parameter. Each hook re-reads the record through the query service
 * rather than keeping it in a field, so visibility, checks and dialogs all see the task's current
 * status. Before an operation, task actions are cancelled unless the status is "2" (in progress,
 * per the code's own comment). Completion goes through a per-mode check that may cancel and ask
 * for confirmation, and relationship adjustment goes through a data-lock check. After a successful
 * operation the matching form opens or the evaluation completes, and a confirmed "tbl_compdemeval"
 * dialog finishes the cancelled completion path.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;
import kd.sihc.soecadm.business.application.service.demeval.impl.DemEvalApplicationServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;

public class DemEvalTaskOperateBillEdit extends HRCoreBaseBillEdit {

    /**
     * Maps the task's "realorcryptonym" value to its completion check: "1" to the named-evaluator
     * check and "2" to the anonymous one. Only these two keys are registered, so the lookup in
     * beforeDoOperation finds no handler for any other value.
     */
    private final Map<String, BiConsumer<DynamicObject, BeforeDoOperationEventArgs>> COMP_MAP
        = new HashMap<>();

    {
        // Fills this instance's map, declared above so it exists when this block runs.
        COMP_MAP.put("1", this::realCompHandle);
        COMP_MAP.put("2", this::anonCompHandle);
    }

    /**
     * Held statically and shared by every instance of this plugin; each lookup goes through
     * getDemEvalByEvalTaskId.
     */
    private static final IDemEvalQueryService demEvalQueryService =
        new DemEvalQueryServiceImpl();

    private static final IDemEvalApplicationService demEvalApplicationService =
        new DemEvalApplicationServiceImpl();

    /**
     * Bound to the "bos_datalock" entity; checkHasMutex queries its rows to see whether a record
     * is locked for an operation.
     */
    private static final HRBaseServiceHelper DATA_LOCK_HELPER = new HRBaseServiceHelper("bos_datalock");


    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The cast requires the opener to have stored a Long under "taskid".
        Object evalTaskId = args.getFormShowParameter().getCustomParam("taskid");
        DynamicObject demEval = demEvalQueryService.getDemEvalByEvalTaskId((Long) evalTaskId);
        // The task's bill number fills the %s, so bill number X yields the caption "民主测评-X".
        String caption = ResManager.loadKDString("民主测评-%s",
            "DemEvalBillList_1", "sihc-soecadm-formplugin",
            demEval.getString("billno"));
        args.getFormShowParameter().setCaption(caption);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //仅进行中的测评任务展示调整截止日期、调整测评关系、二维码、完成测评和终止测评
        DynamicObject demEval = getDemEvalHandle();
        String evalStatus = demEval.getString("evaltaskstatus");
        String realAnon = demEval.getString("realorcryptonym");
        getView().setVisible("2".equals(evalStatus), "bar_adjenddate");
        // Relationship adjustment also needs realorcryptonym "1", the mode whose completion check
        // lists evaluator names.
        getView().setVisible("2".equals(evalStatus) && "1".equals(realAnon),
            "bar_adjevalrel");
        getView().setVisible("2".equals(evalStatus), "evalqrcode");
        getView().setVisible("2".equals(evalStatus), "bar_compeval");
        getView().setVisible("2".equals(evalStatus), "bar_tereval");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        DynamicObject demEval = getDemEvalHandle();

        // The status is checked again here because it may have changed since the toolbar was
        // bound. On a mismatch the operation is cancelled and the view refreshed, and the return
        // skips the completion and lock checks.
        if ("bar_adjenddate".equals(operate.getOperateKey())
            || "bar_adjevalrel".equals(operate.getOperateKey())
            || "bar_tereval".equals(operate.getOperateKey())
            || "bar_compeval".equals(operate.getOperateKey())
            || "evalqrcode".equals(operate.getOperateKey())) {
            if (!"2".equals(demEval.getString("evaltaskstatus"))) {
                getView().showTipNotification(
                    ResManager.loadKDString("仅进行中的测评任务允许%s。",
                        "DemEvalOperateBillList_3",
                        "sihc-soecadm-formplugin",operate.getOperateName()));
                args.setCancel(true);
                getView().invokeOperation("refresh");
                return;
            }
        }
        if ("bar_compeval".equals(operate.getOperateKey())) {
            // The handler cancels this operation when evaluators are missing and shows a confirm
            // box, so completion then happens in confirmCallBack; if it does not cancel,
            // completion happens in afterDoOperation.
            COMP_MAP.get(demEval.getString("realorcryptonym")).accept(demEval, args);
        }
        if ("bar_adjevalrel".equals(operate.getOperateKey())) {
            // Locks are looked up by the demeval record's own "id", not by the evaluation task id
            // held in "taskid".
            handleNetContradition(getDemEvalHandle().getLong("id"), args);
        }
    }

    /**
     * Cancels the relationship adjustment when any "modify" lock exists on this soecadm_demeval
     * record, naming the user of the first lock row returned.
     */
    private void handleNetContradition(Long taskID, BeforeDoOperationEventArgs args) {
        ArrayList<Object> taskIdList = new ArrayList<>();
        taskIdList.add(taskID);
        DynamicObject[] dataLockDys = checkHasMutex(
            "soecadm_demeval", taskIdList, "modify");
        if (dataLockDys.length > 0) {
            String user = dataLockDys[0].getString("user.name");
            getView().showTipNotification(
                ResManager.loadKDString(
                    "%1$s正在PC端编辑该记录，请稍后再试或联系系统管理员。",
                    "DemEvalTaskOperateBillEdit_1",
                    "sihc-soecadm-formplugin",
                    user));
            args.setCancel(true);
        }
        taskIdList.clear();
    }

    /**
     * Object ids are turned into strings before the "in" filter (1001L becomes "1001"), and a lock
     * row must match all three filters. Only the "user" field is selected, which is enough for the
     * "user.name" read in the caller.
     */
    public static DynamicObject[] checkHasMutex(String entityId, List<Object> pkIdLIst, String operateKey) {
        List<String> idStrList = new ArrayList<>();
        pkIdLIst.forEach(pkId -> idStrList.add(String.valueOf(pkId)));
        QFilter operateKeyQFilter = new QFilter("operationkey", "=", operateKey);
        QFilter entityKeyQFilter = new QFilter("entitykey", "=", entityId);
        QFilter objectIdQFilter = new QFilter("objectid", "in", idStrList);
        return DATA_LOCK_HELPER.query("user",
            new QFilter[]{objectIdQFilter,operateKeyQFilter,entityKeyQFilter});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A null or failed result opens nothing, so no follow-up form appears after an operation
        // that was cancelled or failed.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            DynamicObject demEval = getDemEvalHandle();

            if ("bar_adjenddate".equals(args.getOperateKey())) {
                // The end-date and termination forms both open modally in edit status, with the
                // evaluation task id passed as "taskid".
                showAdjEndDateHandle(
                    getFormShowParameterHandle(demEval));
            } else if ("bar_tereval".equals(args.getOperateKey())) {
                showTerEvalHandle(
                    getFormShowParameterHandle(demEval));
            } else if ("bar_adjevalrel".equals(args.getOperateKey())) {
                showAdjustEvalRelateHandle();
            } else if ("bar_compeval".equals(args.getOperateKey())) {
                // Reached only when the completion check did not cancel, that is, when no
                // evaluator was reported as missing.
                compEvalHandle();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Both completion checks register this callback id, so a confirmed "continue" from either
        // mode completes the evaluation here.
        if ("tbl_compdemeval".equals(evt.getCallBackId())
            && MessageBoxResult.Yes.equals(evt.getResult())) {
            compDemEvalHandle();
        }
    }

    private void compDemEvalHandle() {
        DynamicObject demEval = getDemEvalHandle();
        demEvalApplicationService.compDemEval(Collections.singletonList(demEval), getView());
    }

    /**
     * The anonymous check reports only success or failure, so the prompt names no evaluators.
     */
    private void anonCompHandle(DynamicObject demEval, BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        ResponseDTO<?> resDTO = demEvalApplicationService.getAnonIncompleteEvaluator(demEval, getView());
        if (!resDTO.getSuccess()) {
            String errorMsg = ResManager.loadKDString("当前测评任务中存在未参与的评价者，是否继续%s？",
                "DemEvalOperateBillList_4",
                "sihc-soecadm-formplugin",operate.getOperateName());
            getView().showConfirm(errorMsg,
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tbl_compdemeval"));
            args.setCancel(true);
        }
    }

    /**
     * Up to three missing names are joined with "、". With more than three, only the first three
     * are shown plus the total: for five names A–E, the prompt shows "A、B、C" and 5. With exactly
     * three, all are listed.
     */
    private void realCompHandle(DynamicObject demEval, BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        ResponseDTO<List<String>> resDTO = demEvalApplicationService.getIncompleteEvaluator(demEval, getView());
        if (!resDTO.getSuccess()) {
            if ((resDTO.getResult()).size() > 3) {
                String perMsg = Joiner.on("、").join(resDTO.getResult().subList(0, 3));
                String errorMsg = ResManager.loadKDString("当前测评任务中%s等%s" +
                        "人未参与评价，是否继续%s？",
                    "DemEvalOperateBillList_1",
                    "sihc-soecadm-formplugin",
                    perMsg,
                    resDTO.getResult().size(),
                    operate.getOperateName());
                getView().showConfirm(errorMsg,MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("tbl_compdemeval"));
            } else {
                String errorMsg = ResManager.loadKDString("当前测评任务中%s未参与评价，是否继续%s？",
                    "DemEvalOperateBillList_0",
                    "sihc-soecadm-formplugin",
                    Joiner.on("、").join(resDTO.getResult()),
                    operate.getOperateName());
                getView().showConfirm(errorMsg,
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tbl_compdemeval"));
            }
            args.setCancel(true);
        }
    }

    private void compEvalHandle() {
        DynamicObject demEval = getDemEvalHandle();
        demEvalApplicationService.compDemEval(Collections.singletonList(demEval), getView());
    }

    private DynamicObject getDemEvalHandle() {
        // Every call runs a fresh query, so callers that invoke this twice read the task twice.
        Long evalTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        return demEvalQueryService.getDemEvalByEvalTaskId(evalTaskId);
    }

    private FormShowParameter getFormShowParameterHandle(DynamicObject demEval) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The child form receives the evaluation task id from the record's "evaltask.id", keeping
        // the same meaning "taskid" has for this form.
        formShowParameter.setCustomParam("taskid", demEval.getLong("evaltask.id"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);

        return formShowParameter;
    }

    private void showTerEvalHandle(FormShowParameter formShowParameter) {
        formShowParameter.setFormId("soecadm_terevaltask");
        this.getView().showForm(formShowParameter);
    }

    private void showAdjEndDateHandle(FormShowParameter formShowParameter) {
        formShowParameter.setFormId("soecadm_adjenddate");
        this.getView().showForm(formShowParameter);
    }

    private void showAdjustEvalRelateHandle() {
        BillShowParameter showParameter = new BillShowParameter();
        OpenStyle openStyle = showParameter.getOpenStyle();
        Optional.ofNullable(openStyle).ifPresent(os -> os.setShowType(ShowType.Modal));
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setFormId("soecadm_dmlsetevalrlt");

        DynamicObject demEval = getDemEvalHandle();
        // The relationship-setting bill opens on the demeval record's primary key, with
        // "openSource" recording where it was opened from.
        showParameter.setPkId(demEval.getPkValue());
        showParameter.setCustomParam("openSource", "soecadm_evaltracklist");

        getView().showForm(showParameter);
    }
}
