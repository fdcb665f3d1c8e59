/*
 * Tests the tracking page of a running evaluation, opened by task id, covering end-date
 * adjustment, termination, completion, opening relations and the task preview. Setup saves a bill
 * DE9 in status 2 with a task, a start date of now and one evalrealentry row for a person in
 * activitystatus 1. The bill is saved before the person so that the person's demevalid can hold
 * the bill's pk. setStatus changes the stored status while forms are already open, which shows
 * that the checks run when the user confirms and not when the form opens.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static kd.sihc.soecadm.formplugin.web.demeval.DemEvalBillTest.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** D5 adjust the end date, D6 the task page's operations, D7 terminate, D8 the task view. */
public class DemEvalTaskTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private DynamicObject task;
    private DynamicObject demEval;
    private DynamicObject per;

    @BeforeEach
    public void setUp() {
        Driver.reset();
        task = Driver.seed("soeem_evaltask", map("name", "任务"));
        per = Driver.seed("soecadm_demevalper", map("name", "李四", "activitystatus", "1"));
        demEval = Store.newObject("soecadm_demeval");
        demEval.set("billno", "DE9");
        demEval.set("evaltaskstatus", "2");
        demEval.set("evaltask", task);
        // The start date is now, so an end date two days earlier fails the dialog's check and one
        // seven days later passes it.
        demEval.set("startdate", new Date());
        demEval.getDynamicObjectCollection("evalrealentry").addNew().set("demevalper", per.getPkValue());
        Store.save(demEval);
        per.set("demevalid", demEval.getPkValue());
        Store.save(per);
    }

    private FormView taskPage() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_evaltracklist");
        p.setCustomParam("taskid", task.getPkValue());
        return Driver.open(p);
    }

    /**
     * Loads the stored bill fresh and changes only its status, leaving the other stored fields as
     * the forms saved them.
     */
    private void setStatus(String status) {
        DynamicObject stored = Store.load("soecadm_demeval", demEval.getPkValue());
        stored.set("evaltaskstatus", status);
        Store.save(stored);
    }

    /**
     * Both adjustment buttons are visible while the bill is running, and the page title is built
     * from the billno.
     */
    @Test
    public void endDateIsMovedFromTheTaskPage() {
        FormView page = taskPage();
        assertEquals("民主测评-DE9", page.getTitle());
        assertTrue(page.isVisible("bar_adjenddate"));
        assertTrue(page.isVisible("bar_adjevalrel"));
        Driver.operate(page, "bar_adjenddate");
        FormView dialog = Driver.lastShown(page);
        assertEquals("soecadm_adjenddate", dialog.getEntityId());
        // The dialog is pre-filled with the bill's start date.
        assertEquals(demEval.getDate("startdate"), dialog.getModel().getValue("startdate"));

        Driver.setValue(dialog, "planenddate", new Date(System.currentTimeMillis() - 2 * DAY));
        Driver.operate(dialog, "btn_enter");
        // An end date before the start date is refused and the dialog stays open.
        assertEquals("tip: 结束日期不能早于开始日期。", Driver.lastMessage(dialog));
        Date end = new Date(System.currentTimeMillis() + 7 * DAY);
        Driver.setValue(dialog, "planenddate", end);
        Driver.operate(dialog, "btn_enter");
        assertTrue(dialog.isClosed());
        assertEquals("success: 调整结束日期成功。", Driver.lastMessage(page));
        // A valid date closes the dialog, and the same date is saved as the bill's planenddate and
        // the task's enddate.
        assertEquals(end, Store.load("soecadm_demeval", demEval.getPkValue()).getDate("planenddate"));
        assertEquals(end, Store.load("soeem_evaltask", task.getPkValue()).getDate("enddate"));
    }

    /**
     * The dialog is opened while the bill is running, and the bill is then moved to status 3
     * behind it.
     */
    @Test
    public void endDateOfATaskNoLongerRunningStaysAsItIs() {
        FormView page = taskPage();
        Driver.operate(page, "bar_adjenddate");
        FormView dialog = Driver.lastShown(page);
        setStatus("3");
        Driver.setValue(dialog, "planenddate", new Date());
        Driver.operate(dialog, "btn_enter");
        assertEquals("tip: 仅进行中的测评任务允许调整结束日期。", Driver.lastMessage(dialog));
        // The confirm is refused and the dialog stays open, so the status is checked at confirm
        // time.
        assertFalse(dialog.isClosed());
        Driver.operate(page, "bar_tereval");
        assertEquals("tip: 仅进行中的测评任务允许终止测评。", Driver.lastMessage(page));
        page = taskPage();
        // A fresh page for a bill in status 3 hides bar_compeval.
        assertFalse(page.isVisible("bar_compeval"));
    }

    /**
     * Terminating puts the bill in status 4 with its reason and the task in D, sends the person
     * back to activitystatus 0 with an empty demevalno, and hides the terminate button.
     */
    @Test
    public void taskIsTerminatedWithItsReason() {
        FormView page = taskPage();
        Driver.operate(page, "bar_tereval");
        FormView dialog = Driver.lastShown(page);
        assertEquals("soecadm_terevaltask", dialog.getEntityId());
        Driver.setValue(dialog, "terreason", "人员调整");
        Driver.operate(dialog, "btn_enter");
        assertEquals("success: 终止民主测评成功。", Driver.lastMessage(page));
        DynamicObject stored = Store.load("soecadm_demeval", demEval.getPkValue());
        assertEquals("4", stored.getString("evaltaskstatus"));
        assertEquals("人员调整", stored.getString("terreason"));
        assertEquals("D", Store.load("soeem_evaltask", task.getPkValue()).getString("taskstatus"));
        DynamicObject person = Store.load("soecadm_demevalper", per.getPkValue());
        assertEquals("0", person.getString("activitystatus"));
        assertEquals("", person.getString("demevalno"));
        assertFalse(page.isVisible("bar_tereval"));

        // A fresh page still offers the operation, but the status check refuses it.
        FormView again = taskPage();
        Driver.operate(again, "bar_tereval");
        assertEquals("tip: 仅进行中的测评任务允许终止测评。", Driver.lastMessage(again));
    }

    @Test
    public void taskIsCompletedAfterConfirmingMissingEvaluators() {
        DynamicObject emp = Driver.seed("hrpi_employee", map("person", Driver.seed("hrpi_person", map("name", "甲"))));
        DynamicObject stored = Store.load("soecadm_demeval", demEval.getPkValue());
        // Adds 甲 as an inner evaluator with no answer, so completion has to ask first.
        stored.getDynamicObjectCollection("evalrealentry").get(0).getDynamicObjectCollection("employees")
            .addNew().set("fbasedataid", emp);
        Store.save(stored);
        FormView page = taskPage();
        Driver.operate(page, "bar_compeval");
        assertEquals("confirm: 当前测评任务中甲未参与评价，是否继续完成测评？", Driver.lastMessage(page));
        Driver.answer(page, MessageBoxResult.Yes);
        assertEquals("3", Store.load("soecadm_demeval", demEval.getPkValue()).getString("evaltaskstatus"));
        // After Yes the bill is in status 3 and the person's activitystatus is 2.
        assertEquals("2", Store.load("soecadm_demevalper", per.getPkValue()).getString("activitystatus"));
    }

    @Test
    public void relationsOpenUnlessSomeoneElseIsEditingThem() {
        DynamicObject user = Driver.seed("bos_user", map("name", "王管理"));
        FormView page = taskPage();
        Driver.operate(page, "bar_adjevalrel");
        FormView relations = Driver.lastShown(page);
        assertEquals("soecadm_dmlsetevalrlt", relations.getEntityId());
        // The relations form opens on the bill itself, taking the bill's pk.
        assertEquals(demEval.getPkValue(), relations.getModel().getPKValue());

        // A datalock row for the bill's modify operation held by another user blocks the relations
        // form, and the tip names that user.
        Driver.seed("bos_datalock", map("user", user, "objectid", demEval.getString("id"), "operationkey", "modify",
            "entitykey", "soecadm_demeval"));
        Driver.operate(page, "bar_adjevalrel");
        assertEquals("tip: 王管理正在PC端编辑该记录，请稍后再试或联系系统管理员。", Driver.lastMessage(page));
        // The blocked attempt shows no second form.
        assertEquals(1, page.getShownForms().size());
    }

    @Test
    public void previewShowsTheTaskOfTheBill() {
        DynamicObject temp = Driver.seed("soeem_evaltemp", map("name", "干部测评表"));
        FormView bill = Driver.open("soecadm_demeval");
        Driver.operate(bill, "bar_view");
        // The preview needs a template; without evaltemp it stops with a tip.
        assertEquals("tip: 请按要求填写“测评模板”。", Driver.lastMessage(bill));
        Driver.setValue(bill, "evaltemp", temp.getPkValue());
        Driver.operate(bill, "bar_view");
        FormView view = Driver.lastShown(bill);
        assertEquals("soecadm_evaltaskview", view.getEntityId());
        // The task view hosts the preview form inside flex_taskview and passes it the pk of the
        // bill's evaltask and the pk of that task's first contententryentity row.
        FormView preview = Driver.lastShown(view);
        assertEquals("soeem_evaltaskpreview", preview.getEntityId());
        DynamicObject newTask = (DynamicObject) bill.getModel().getValue("evaltask");
        assertEquals(newTask.getPkValue(), preview.getFormShowParameter().getCustomParam("evalTaskId"));
        assertEquals(newTask.getDynamicObjectCollection("contententryentity").get(0).getPkValue(),
            preview.getFormShowParameter().getCustomParam("contententryentityid"));
        assertEquals("flex_taskview", preview.getFormShowParameter().getOpenStyle().getTargetKey());
        Driver.customEvent(view, "flex_taskview", "submit", "");
        // A submit event from flex_taskview makes the view return a refresh operation result.
        assertEquals("refresh", view.getOperationResults().get(0).getOperateKey());
    }
}
