/*
 * Drives a democratic evaluation bill through saving, starting, previewing, completing,
 * terminating and adjusting, and lists evaluators who have not submitted. Each change of state
 * saves the evaluation task first (taskstatus A on creation, B on start, C on completion, D on
 * termination), then the bill, and ends with linkPersons. linkPersons moves the persons named in
 * the bill's rows to a new activitystatus and releases the persons the bill held but no longer
 * lists. ensureEvalTask is shared by start and preview and creates a task from the template only
 * when the bill has none. Dialog actions finish through closeWithSuccess; completion refreshes the
 * list or form it was called from.
 */
package kd.sihc.soecadm.business.application.service.demeval.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;
import kd.sihc.soecadm.common.constants.demeval.DemEvalConstants;
import kd.sihc.soecadm.common.enums.demeval.DemEvalStatusEnum;

public class DemEvalApplicationServiceImpl implements IDemEvalApplicationService, DemEvalConstants {
    /**
     * Each helper reads and writes one entity named in DemEvalConstants: the bill, its persons,
     * the evaluation task and the evaluation answers.
     */
    private static final HRBaseServiceHelper DEMEVAL_HELPER = new HRBaseServiceHelper(DEMEVAL);
    private static final HRBaseServiceHelper DEMEVALPER_HELPER = new HRBaseServiceHelper(DEMEVALPER);
    private static final HRBaseServiceHelper EVALTASK_HELPER = new HRBaseServiceHelper(EVALTASK);
    private static final HRBaseServiceHelper ANSWER_HELPER = new HRBaseServiceHelper(EVALANSWER);
    /**
     * Resource project used by every ResManager.loadKDString call in this class.
     */
    private static final String PROJECT = "sihc-soecadm-business";

    /** After the bill is saved: it gets its number, and its persons are held in it until it starts or lets them go. */
    @Override
    public void saveDemEval(DynamicObject demEval, IFormView view) {
        // A number is assigned only once, so later saves keep it; the bill is saved again here
        // only when a number was just assigned.
        if (HRStringUtils.isEmpty(demEval.getString("billno"))) {
            demEval.set("billno", CodeRuleServiceHelper.getNumber(DEMEVAL, demEval, demEval.getString("org.id")));
            DEMEVAL_HELPER.saveOne(demEval);
        }
        // Using PER_SAVED twice marks the listed persons as saved and returns any person saved
        // under this bill but since removed to pending.
        linkPersons(demEval, PER_SAVED, PER_SAVED);
        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "DemEvalApplicationServiceImpl_0", PROJECT));
    }

    /** Starts the evaluation: its task is created and starts, the bill and its persons are in evaluation. */
    @Override
    public void initDemEval(DynamicObject demEval, IFormView view) {
        // Null means the bill has no template and a tip was already shown, so nothing is saved.
        DynamicObject evalTask = ensureEvalTask(demEval, view);
        if (evalTask == null) {
            return;
        }
        // The number set here is persisted by the bill save further down, together with the start
        // data.
        if (HRStringUtils.isEmpty(demEval.getString("billno"))) {
            demEval.set("billno", CodeRuleServiceHelper.getNumber(DEMEVAL, demEval, demEval.getString("org.id")));
        }
        Date now = new Date();
        // The task is saved before the bill so the bill refers to a task that has an id.
        evalTask.set("taskstatus", "B");
        evalTask.set("startdate", now);
        // The task's end date starts equal to the bill's planned end date; adjEndDate keeps the
        // two in step later.
        evalTask.set("enddate", demEval.getDate("planenddate"));
        EVALTASK_HELPER.saveOne(evalTask);
        demEval.set("evaltask", evalTask);
        demEval.set("startdate", now);
        demEval.set("evaltaskstatus", DemEvalStatusEnum.DEMEVAL_ING.getKey());
        DEMEVAL_HELPER.saveOne(demEval);
        // The persons in the rows become evaluating; persons held as saved but dropped before the
        // start return to pending.
        linkPersons(demEval, PER_EVALUATING, PER_SAVED);
        // After a start the form shows read-only.
        view.setStatus(OperationStatus.VIEW);
        view.showSuccessNotification(ResManager.loadKDString("发起民主测评成功。", "DemEvalApplicationServiceImpl_1", PROJECT));
    }

    /** Previews the questionnaire of the evaluation's task (made from the template when there is none yet). */
    @Override
    public void viewDemEval(DynamicObject demEval, IFormView view) {
        DynamicObject evalTask = ensureEvalTask(demEval, view);
        if (evalTask == null) {
            return;
        }
        demEval.set("evaltask", evalTask);
        // The preview form reads the task id and its content row id from this cache, keyed by the
        // global session id, so both values must be put before showForm.
        IAppCache appCache = AppCache.get("soecadm_evaltaskview");
        String sessionId = RequestContext.get().getGlobalSessionId();
        appCache.put("evalTaskId".concat(sessionId), evalTask.getLong("id"));
        // This needs at least one content row; a task made by ensureEvalTask always gets exactly
        // one.
        appCache.put("contententryentityid".concat(sessionId),
            evalTask.getDynamicObjectCollection("contententryentity").get(0).getLong("id"));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soecadm_evaltaskview");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /** The evaluation's task, or a new draft task from its template; null (with a tip) when it has no template. */
    private DynamicObject ensureEvalTask(DynamicObject demEval, IFormView view) {
        DynamicObject evalTask = demEval.getDynamicObject("evaltask");
        if (evalTask != null) {
            // The task is loaded again in full from the database instead of using the reference
            // held on the bill.
            return EVALTASK_HELPER.loadSingle(evalTask.getPkValue());
        }
        DynamicObject evalTemp = demEval.getDynamicObject("evaltemp");
        if (evalTemp == null) {
            view.showTipNotification(ResManager.loadKDString("请按要求填写“测评模板”。", "DemEvalApplicationServiceImpl_2", PROJECT));
            return null;
        }
        // A new task starts with status A and one content row named after the template. It is
        // saved so it has an id, but it is not set on the bill here; initDemEval and viewDemEval
        // do that.
        evalTask = EVALTASK_HELPER.generateEmptyDynamicObject();
        evalTask.set("name", demEval.getString("name"));
        evalTask.set("evaltemp", evalTemp);
        evalTask.set("taskstatus", "A");
        DynamicObject content = evalTask.getDynamicObjectCollection("contententryentity").addNew();
        content.set("contentname", evalTemp.getString("name"));
        EVALTASK_HELPER.saveOne(evalTask);
        return evalTask;
    }

    /** Completes each evaluation: it and its task end, its persons are evaluated. */
    @Override
    public void compDemEval(List<DynamicObject> demEvalList, IFormView view) {
        for (DynamicObject demEval : demEvalList) {
            // The task is ended with C before the bill is marked complete; a bill without a task
            // is still completed.
            endTask(demEval, "C");
            demEval.set("evaltaskstatus", DemEvalStatusEnum.DEMEVAL_COMPLETE.getKey());
            demEval.set("actualenddate", new Date());
            DEMEVAL_HELPER.saveOne(demEval);
            // Evaluating persons become evaluated; persons held as evaluating but no longer listed
            // go back to pending.
            linkPersons(demEval, PER_EVALUATED, PER_EVALUATING);
        }
        view.showSuccessNotification(ResManager.loadKDString("完成民主测评成功。", "DemEvalApplicationServiceImpl_3", PROJECT));
        // The notification is shown before the list or form refreshes to the new state.
        refresh(view);
    }

    private void endTask(DynamicObject demEval, String taskStatus) {
        // Without a task on the bill nothing is loaded and endTask does nothing.
        DynamicObject evalTask = demEval.getDynamicObject("evaltask") == null ? null
            : EVALTASK_HELPER.loadSingle(demEval.getDynamicObject("evaltask").getPkValue());
        if (evalTask != null) {
            evalTask.set("taskstatus", taskStatus);
            evalTask.set("enddate", new Date());
            EVALTASK_HELPER.saveOne(evalTask);
        }
    }

    /** The anonymous accounts that have not submitted an evaluation; success when there are none. */
    @Override
    public ResponseDTO<List<String>> getAnonIncompleteEvaluator(DynamicObject demEval, IFormView view) {
        // Keys use the answer's evaluatortype 3, so account "a01" becomes "3#a01" and is cleared
        // by a submitted answer with evaluatortype 3 and evaluatorid a01; the LinkedHashMap keeps
        // the entry order in the result.
        Map<String, String> accounts = new LinkedHashMap<>();
        for (DynamicObject row : demEval.getDynamicObjectCollection("anonentry")) {
            accounts.put("3#" + row.getString("accountanon"), row.getString("accountanon"));
        }
        return incomplete(demEval, accounts);
    }

    /** The names of the inner and outer evaluators that have not submitted an evaluation; success when none. */
    @Override
    public ResponseDTO<List<String>> getIncompleteEvaluator(DynamicObject demEval, IFormView view) {
        Map<String, String> evaluators = new LinkedHashMap<>();
        // Outer evaluator names by row id; on duplicate ids the first name is kept.
        Map<String, String> outerNames = demEval.getDynamicObjectCollection("outpelentry").stream()
            .collect(Collectors.toMap(row -> row.getString("id"), row -> row.getString("evaloroutname"), (a, b) -> a));
        for (DynamicObject row : demEval.getDynamicObjectCollection("evalrealentry")) {
            for (DynamicObject employee : row.getDynamicObjectCollection("employees")) {
                // Inner evaluators use type 1 and the employee id, so an employee listed in
                // several rows is reported once.
                evaluators.put("1#" + employee.getString("fbasedataid.id"), employee.getString("fbasedataid.person.name"));
            }
            // The tag holds comma-separated outer row ids, each keyed with type 2; an id missing
            // from outpelentry is reported with a null name.
            String outerIds = row.getString("evaluatorrealid_tag");
            if (HRStringUtils.isNotEmpty(outerIds)) {
                for (String outerId : outerIds.split(",")) {
                    evaluators.put("2#" + outerId, outerNames.get(outerId));
                }
            }
        }
        return incomplete(demEval, evaluators);
    }

    private ResponseDTO<List<String>> incomplete(DynamicObject demEval, Map<String, String> evaluators) {
        // Only answers of this bill's task with submitstatus "1" count as submitted.
        DynamicObject[] answers = ANSWER_HELPER.query("evaluatortype,evaluatorid", new QFilter[] {
            new QFilter("evaltask", "=", demEval.getLong("evaltask.id")), new QFilter("submitstatus", "=", "1")});
        Set<String> submitted = java.util.Arrays.stream(answers)
            .map(answer -> answer.getString("evaluatortype") + "#" + answer.getString("evaluatorid"))
            .collect(Collectors.toSet());
        List<String> names = evaluators.entrySet().stream().filter(e -> !submitted.contains(e.getKey()))
            .map(Map.Entry::getValue).collect(Collectors.toList());
        // Success is true only when nobody is outstanding; for example, two missing evaluators
        // give success false and their two names as the data.
        return new ResponseDTO<>(names.isEmpty(), null, names);
    }

    /** Moves the planned end date to the one chosen in the dialog, which may not be before the start. */
    @Override
    public void adjEndDate(DynamicObject demEval, IFormView view) {
        // The new date comes from the dialog's model, not from the bill.
        Date planEndDate = (Date) view.getModel().getValue("planenddate");
        Date startDate = demEval.getDate("startdate");
        // An empty date is rejected. A bill with no start date accepts any date, and a date equal
        // to the start passes because before() is strict.
        if (planEndDate == null || startDate != null && planEndDate.before(startDate)) {
            view.showTipNotification(ResManager.loadKDString("结束日期不能早于开始日期。", "DemEvalApplicationServiceImpl_4", PROJECT));
            return;
        }
        demEval.set("planenddate", planEndDate);
        // The bill is saved first; then its task, if one loads, gets the same end date.
        DEMEVAL_HELPER.saveOne(demEval);
        DynamicObject evalTask = EVALTASK_HELPER.loadSingle(demEval.getLong("evaltask.id"));
        if (evalTask != null) {
            evalTask.set("enddate", planEndDate);
            EVALTASK_HELPER.saveOne(evalTask);
        }
        closeWithSuccess(view, ResManager.loadKDString("调整结束日期成功。", "DemEvalApplicationServiceImpl_5", PROJECT));
    }

    /** Terminates the evaluation with the reason given: its task ends and its persons are pending again. */
    @Override
    public void terDemEval(DynamicObject demEval, IFormView view) {
        // The task ends with D before the bill is marked terminated.
        endTask(demEval, "D");
        demEval.set("evaltaskstatus", DemEvalStatusEnum.DEMEVAL_TERMINATE.getKey());
        // The reason is read from the dialog's model.
        demEval.set("terreason", view.getModel().getValue("terreason"));
        demEval.set("actualenddate", new Date());
        DEMEVAL_HELPER.saveOne(demEval);
        // Every listed person and every person held as evaluating is set to pending, which also
        // clears their bill number and bill id.
        linkPersons(demEval, PER_PENDING, PER_EVALUATING);
        closeWithSuccess(view, ResManager.loadKDString("终止民主测评成功。", "DemEvalApplicationServiceImpl_6", PROJECT));
    }

    /** Saves the adjusted relations: added persons join the evaluation, removed ones are pending again. */
    @Override
    public void adjEvalRlt(DynamicObject demEval, IFormView view) {
        DEMEVAL_HELPER.saveOne(demEval);
        // Persons now listed become evaluating; persons held as evaluating but removed by the
        // adjustment return to pending.
        linkPersons(demEval, PER_EVALUATING, PER_EVALUATING);
        closeWithSuccess(view, ResManager.loadKDString("调整评价关系成功。", "DemEvalApplicationServiceImpl_7", PROJECT));
    }

    /**
     * Gives the persons of the evaluation the status; persons that were held by it with the held status but are no
     * longer in it go back to pending.
     */
    private void linkPersons(DynamicObject demEval, String status, String heldStatus) {
        // Person ids come from the rows' demevalper; 0 marks a row without a person and is
        // skipped.
        Long demEvalId = demEval.getLong("id");
        List<Long> perIds = demEval.getDynamicObjectCollection("evalrealentry").stream()
            .map(row -> row.getLong("demevalper")).filter(id -> id != 0L).collect(Collectors.toList());
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject per : DEMEVALPER_HELPER.loadDynamicObjectArray(new QFilter("id", "in", perIds))) {
            per.set("activitystatus", status);
            // Pending persons lose their link to the bill; any other status stores the bill's
            // number and id.
            per.set("demevalno", PER_PENDING.equals(status) ? "" : demEval.getString("billno"));
            per.set("demevalid", PER_PENDING.equals(status) ? 0L : demEvalId);
            changed.add(per);
        }
        // Only persons that point to this bill with heldStatus and are not listed are released.
        // Persons of this bill in any other status, such as evaluated, are left as they are.
        for (DynamicObject per : DEMEVALPER_HELPER.loadDynamicObjectArray(new QFilter("demevalid", "=", demEvalId)
            .and("activitystatus", "=", heldStatus).and("id", "not in", perIds))) {
            per.set("activitystatus", PER_PENDING);
            per.set("demevalno", "");
            per.set("demevalid", 0L);
            changed.add(per);
        }
        // Both groups of persons are written in one save.
        DEMEVALPER_HELPER.save(changed.toArray(new DynamicObject[0]));
    }

    /** A dialog closes and its parent tells of the success and shows the new state. */
    private void closeWithSuccess(IFormView view, String message) {
        // The parent is taken before close so it can still be told of the success.
        IFormView parentView = view.getParentView();
        view.close();
        if (Objects.nonNull(parentView)) {
            parentView.showSuccessNotification(message);
            parentView.invokeOperation("refresh");
        } else {
            // Without a parent, the message is shown on the view itself.
            view.showSuccessNotification(message);
        }
    }

    private void refresh(IFormView view) {
        // A list view reloads directly; any other view runs its refresh operation.
        if (view instanceof IListView) {
            ((IListView) view).refresh();
        } else {
            view.invokeOperation("refresh");
        }
    }
}
