/*
 * Tests the demeval bill that opens for persons chosen in the list, covering save, start and the
 * rule that only pending persons may be saved, along with completing and deleting bills from the
 * bill list. The static helpers are shared: pick confirms whichever picker the form showed last,
 * billOf opens a bill with the given person ids, person seeds a person with an appremper of type
 * 1, and setInner assigns inner evaluators to chosen bill rows. Because setUp only resets the
 * Driver, each test seeds everything it needs.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static kd.sihc.soecadm.formplugin.web.demeval.DemEvalBillTest.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** D3 the evaluation bill of the selected persons (pre-fill, status checks) and completing from the task list. */
public class DemEvalOperateTest {

    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    /** Picks the rows in the picker the form showed last and clicks its OK. */
    static void pick(FormView parent, Object... pks) {
        // Because the picker is taken as the last form the parent showed, this must be called
        // right after the action that opened it.
        ListView picker = (ListView) Driver.lastShown(parent);
        Driver.select(picker, pks);
        Driver.click(picker, "btnok");
    }

    /**
     * The person ids go into the demevalperid custom parameter as a list, and the bill pre-fills
     * one evalrealentry row from each id.
     */
    static FormView billOf(Object... perIds) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("soecadm_demeval");
        p.setCustomParam("demevalperid", Arrays.asList(perIds));
        return Driver.open(p);
    }

    /**
     * The person is linked to an appremper of type 1 that has the same name.
     */
    static DynamicObject person(String name, DynamicObject org) {
        DynamicObject appRemPer = Driver.seed("soecadm_appremper", map("name", name, "type", "1"));
        return Driver.seed("soecadm_demevalper", map("name", name, "org", org, "appremper", appRemPer));
    }

    /** Gives the selected rows of the bill the inner evaluators, as the user does through the F7 picker. */
    static void setInner(FormView bill, int[] rowsOfBill, Object... employeeIds) {
        // The setinner action works on the selected rows, so the rows have to be selected before
        // the toolbar item is clicked.
        Driver.selectEntryRows(bill, "evalrealentry", rowsOfBill);
        Driver.itemClick(bill, "advcontoolbarap", "setinner");
        pick(bill, employeeIds);
    }

    /**
     * Covers the full path: save with a name and template, a start refused for lack of evaluators,
     * inner evaluators set, and a second start that succeeds.
     */
    @Test
    public void billOfSelectedPersonsIsSavedAndStarted() {
        DynamicObject org = Driver.seed("bos_org", map("name", "总部"));
        DynamicObject a = person("李四", org);
        DynamicObject b = person("王五", org);
        DynamicObject emp = Driver.seed("hrpi_employee", map("person", Driver.seed("hrpi_person", map("name", "张评"))));
        DynamicObject temp = Driver.seed("soeem_evaltemp", map("name", "干部测评表"));

        FormView bill = billOf(a.getPkValue(), b.getPkValue());
        Driver.setValue(bill, "name", "测评");
        Driver.setValue(bill, "evaltemp", temp.getPkValue());
        Driver.operate(bill, "save");
        assertEquals("success: 保存成功。", Driver.lastMessage(bill));
        DynamicObject saved = Store.load("soecadm_demeval", bill.getModel().getPKValue());
        // allpersonnames joins the names with commas in row order; saving also gives each person
        // activitystatus 3 and the bill's billno as demevalno.
        assertEquals("李四,王五", saved.getString("allpersonnames"));
        DynamicObject perA = Store.load("soecadm_demevalper", a.getPkValue());
        assertEquals("3", perA.getString("activitystatus"));
        assertEquals(saved.getString("billno"), perA.getString("demevalno"));

        Driver.operate(bill, "bar_initdemeval");
        // The start is refused while any row has no evaluator, and the tip lists every such
        // person.
        assertEquals("tip: 请为“李四”，“王五”添加评价者。", Driver.lastMessage(bill));
        // One employee is given to both rows at once; evaluator_tag shows that employee's person
        // name.
        setInner(bill, new int[] {0, 1}, emp.getPkValue());
        assertEquals("张评", bill.getModel().getValue("evaluator_tag", 1));
        Driver.operate(bill, "bar_initdemeval");
        assertEquals("success: 发起民主测评成功。", Driver.lastMessage(bill));
        saved = Store.load("soecadm_demeval", bill.getModel().getPKValue());
        // After the start the bill is in status 2, its task in status B, and each person's
        // activitystatus is 1.
        assertEquals("2", saved.getString("evaltaskstatus"));
        assertEquals("B", saved.getDynamicObject("evaltask").getString("taskstatus"));
        assertEquals("1", Store.load("soecadm_demevalper", b.getPkValue()).getString("activitystatus"));
    }

    @Test
    public void onlyPendingPersonsMayBeSaved() {
        DynamicObject org = Driver.seed("bos_org", map("name", "总部"));
        DynamicObject a = person("李四", org);
        DynamicObject b = person("王五", org);
        FormView bill = billOf(a.getPkValue(), b.getPkValue());
        // The first pass marks only 李四 as non-pending before saving, and the second pass marks 王五
        // as well, so the two saves fail with one and then two reasons.
        for (DynamicObject per : new DynamicObject[] {a, b}) {
            DynamicObject stored = Store.load("soecadm_demevalper", per.getPkValue());
            stored.set("activitystatus", "1");
            Store.save(stored);
            Driver.operate(bill, "save");
        }
        // messages(bill).get(0) is the tip from the first save, which fails for one person only.
        assertEquals("tip: 李四：仅待处理的待测评人员允许保存。", Driver.messages(bill).get(0));
        FormView result = Driver.lastShown(bill);
        assertEquals("bos_operationresult", result.getEntityId());
        // With two failing persons the second save shows bos_operationresult with one entry in
        // messageList per person.
        assertEquals(2, ((java.util.List<?>) result.getFormShowParameter().getCustomParam("messageList")).size());
        // No save succeeded, so the bill still has pk 0.
        assertEquals(0L, bill.getModel().getPKValue());
    }

    /**
     * The billno uses the task's pk, so bills seeded for different tasks get distinct numbers.
     */
    private static DynamicObject running(String realOrCryptonym, DynamicObject task) {
        return Driver.seed("soecadm_demeval", map("billno", "DE" + task.getPkValue(), "evaltaskstatus", "2",
            "realorcryptonym", realOrCryptonym, "evaltask", task));
    }

    /**
     * A running named bill (realorcryptonym 1) with four inner evaluators in one row, where only 丁
     * has a submitted answer for the task.
     */
    @Test
    public void completingFromTheListAsksWhileEvaluatorsAreMissing() {
        DynamicObject task = Driver.seed("soeem_evaltask", map("name", "任务"));
        DynamicObject demEval = running("1", task);
        DynamicObject row = demEval.getDynamicObjectCollection("evalrealentry").addNew();
        for (String name : new String[] {"甲", "乙", "丙", "丁"}) {
            DynamicObject emp = Driver.seed("hrpi_employee", map("person", Driver.seed("hrpi_person", map("name", name))));
            row.getDynamicObjectCollection("employees").addNew().set("fbasedataid", emp);
            if ("丁".equals(name)) {
                Driver.seed("soeem_evalanswer", map("evaltask", task, "evaluatortype", "1",
                    "evaluatorid", emp.getString("id"), "submitstatus", "1"));
            }
        }
        Store.save(demEval);
        DynamicObject waiting = Driver.seed("soecadm_demeval", map("evaltaskstatus", "1"));

        ListView list = Driver.openList("soecadm_demeval");
        Driver.select(list, demEval.getPkValue(), waiting.getPkValue());
        Driver.operate(list, "tbl_compdemeval");
        // Completing accepts exactly one selected bill; two selected bills are refused.
        assertEquals("tip: 只能选择一条民主测评任务完成测评。", Driver.lastMessage(list));
        Driver.select(list);
        Driver.operate(list, "tbl_compdemeval");
        // Clearing the selection adds one more message, so two are recorded; its text is not
        // asserted.
        assertEquals(2, Driver.messages(list).size());
        Driver.select(list, waiting.getPkValue());
        Driver.operate(list, "tbl_compdemeval");
        // A bill in status 1 cannot be completed.
        assertEquals("tip: 仅进行中的测评任务允许完成测评。", Driver.lastMessage(list));
        Driver.select(list, demEval.getPkValue());
        Driver.operate(list, "tbl_compdemeval");
        // The confirmation names each evaluator without a submitted answer, here 甲, 乙 and 丙, and
        // the bill stays in status 2 until the user answers.
        assertEquals("confirm: 当前测评任务中甲、乙、丙未参与评价，是否继续完成测评？", Driver.lastMessage(list));
        assertEquals("2", Store.load("soecadm_demeval", demEval.getPkValue()).getString("evaltaskstatus"));
        Driver.answer(list, MessageBoxResult.Yes);
        assertEquals("success: 完成民主测评成功。", Driver.lastMessage(list));
        DynamicObject done = Store.load("soecadm_demeval", demEval.getPkValue());
        // Answering Yes moves the bill to status 3 and the task to C, and sets actualenddate.
        assertEquals("3", done.getString("evaltaskstatus"));
        assertEquals("C", done.getDynamicObject("evaltask").getString("taskstatus"));
        assertNotNull(done.getDate("actualenddate"));
    }

    /**
     * An anonymous bill (realorcryptonym 2) is checked through its anonentry accounts; answers use
     * evaluatortype 3 with the account as evaluatorid.
     */
    @Test
    public void anonymousTaskWithEveryAccountInCompletesAtOnce() {
        DynamicObject task = Driver.seed("soeem_evaltask", map("name", "任务"));
        DynamicObject demEval = running("2", task);
        demEval.getDynamicObjectCollection("anonentry").addNew().set("accountanon", "ZP0001");
        Store.save(demEval);
        ListView list = Driver.openList("soecadm_demeval");
        Driver.select(list, demEval.getPkValue());
        Driver.operate(list, "tbl_compdemeval");
        // For anonymous bills the confirmation names no one and only says that some evaluators
        // have not taken part.
        assertEquals("confirm: 当前测评任务中存在未参与的评价者，是否继续完成测评？", Driver.lastMessage(list));
        Driver.answer(list, MessageBoxResult.Cancel);
        Driver.seed("soeem_evalanswer", map("evaltask", task, "evaluatortype", "3", "evaluatorid", "ZP0001",
            "submitstatus", "1"));
        // The selection from earlier is still in place; once the account has a submitted answer,
        // completion runs without asking.
        Driver.operate(list, "tbl_compdemeval");
        assertEquals("success: 完成民主测评成功。", Driver.lastMessage(list));
        assertEquals("3", Store.load("soecadm_demeval", demEval.getPkValue()).getString("evaltaskstatus"));
    }

    /**
     * 201 bills is one more than the 200-row limit on delete.
     */
    @Test
    public void deletingMoreThan200TasksIsRefused() {
        Object[] pks = new Object[201];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = Driver.seed("soecadm_demeval", map("evaltaskstatus", "1")).getPkValue();
        }
        ListView list = Driver.openList("soecadm_demeval");
        Driver.select(list, pks);
        Driver.operate(list, "delete");
        assertEquals("tip: 最多可选择200条数据执行。", Driver.lastMessage(list));
        // The refusal deletes nothing; the first bill is still stored.
        assertTrue(Store.load("soecadm_demeval", pks[0]) != null);
    }
}
