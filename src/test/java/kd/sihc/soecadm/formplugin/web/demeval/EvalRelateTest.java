/*
 * Tests the relations form of a running evaluation, where inner and outer evaluators and the
 * evaluated persons are adjusted, along with the same evaluator actions on the bill. Setup builds
 * a task with one content entry, two persons li and wang in activitystatus 1, two employees, and
 * bill DE9 in status 2 with one evalrealentry row per person, each row holding empA as its inner
 * evaluator. relations opens the tracking page and then the relations form; outerDialog opens an
 * outer-evaluator dialog and fills in one new row without confirming it. The tests then check
 * evaluator_tag, the outpelentry rows and the stored bill after submitaer.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static kd.sihc.soecadm.formplugin.web.demeval.DemEvalBillTest.map;
import static kd.sihc.soecadm.formplugin.web.demeval.DemEvalOperateTest.pick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** D9 adjusting the evaluation relations: inner and outer evaluators, batch delete, persons. */
public class EvalRelateTest {
    private DynamicObject org;
    private DynamicObject task;
    private DynamicObject demEval;
    private DynamicObject li;
    private DynamicObject wang;
    private DynamicObject empA;
    private DynamicObject empB;

    @BeforeEach
    public void setUp() {
        Driver.reset();
        org = Driver.seed("bos_org", map("name", "总部"));
        task = Store.newObject("soeem_evaltask");
        // The single content entry is cleared in
        // evaluatorsAndPersonsOfATaskWithoutContentCanBeRemoved.
        task.getDynamicObjectCollection("contententryentity").addNew().set("contentname", "测评表");
        Store.save(task);
        li = per("李四", "1");
        wang = per("王五", "1");
        empA = emp("甲", "001");
        empB = emp("乙", "002");
        demEval = Store.newObject("soecadm_demeval");
        demEval.set("billno", "DE9");
        demEval.set("org", org);
        demEval.set("evaltaskstatus", "2");
        demEval.set("evaltask", task);
        for (DynamicObject per : new DynamicObject[] {li, wang}) {
            DynamicObject row = demEval.getDynamicObjectCollection("evalrealentry").addNew();
            row.set("demevalper", per.getPkValue());
            // Each row copies the person's appremper, which an answer's objectid refers to in
            // evaluatorsWithEvaluationsCannotBeRemoved.
            row.set("appremper", per.get("appremper"));
            row.getDynamicObjectCollection("employees").addNew().set("fbasedataid", empA);
        }
        Store.save(demEval);
    }

    /**
     * Each person gets its own appremper of type 1 in the shared org; the status argument sets
     * activitystatus.
     */
    private DynamicObject per(String name, String status) {
        DynamicObject appRemPer = Driver.seed("soecadm_appremper", map("name", name, "type", "1"));
        return Driver.seed("soecadm_demevalper", map("name", name, "org", org, "appremper", appRemPer,
            "activitystatus", status));
    }

    private static DynamicObject emp(String name, String number) {
        return Driver.seed("hrpi_employee", map("person", Driver.seed("hrpi_person", map("name", name)),
            "empnumber", number));
    }

    /**
     * Opens the tracking page for the task and returns the form that bar_adjevalrel showed.
     */
    private FormView relations() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_evaltracklist");
        p.setCustomParam("taskid", task.getPkValue());
        FormView page = Driver.open(p);
        Driver.operate(page, "bar_adjevalrel");
        return Driver.lastShown(page);
    }

    /**
     * newentry appends a row and only that last row is filled, so rows the dialog already lists
     * are left unchanged; the caller presses btnok.
     */
    private static FormView outerDialog(FormView relations, String item, String name, String tel) {
        Driver.itemClick(relations, "advcontoolbarap", item);
        FormView dialog = Driver.lastShown(relations);
        Driver.operate(dialog, "newentry");
        // The appended row is the last one, at index count − 1.
        int row = dialog.getModel().getEntryRowCount("entryentity") - 1;
        Driver.setValue(dialog, "evaloroutname", name, row);
        Driver.setValue(dialog, "evalorouttel", tel, row);
        return dialog;
    }

    @Test
    public void evaluatorsAreAdjustedAndSubmitted() {
        FormView rel = relations();
        assertEquals("甲", rel.getModel().getValue("evaluator_tag", 0));

        Driver.selectEntryRows(rel, "evalrealentry", 0);
        Driver.itemClick(rel, "advcontoolbarap", "addinner");
        pick(rel, empB.getPkValue());
        // Tag entries are joined by the full-width semicolon, inner evaluators first and then
        // outer ones.
        assertEquals("甲；乙", rel.getModel().getValue("evaluator_tag", 0));

        Driver.operate(outerDialog(rel, "addouter", "外聘一", "13900000001"), "btnok");
        assertEquals("甲；乙；外聘一", rel.getModel().getValue("evaluator_tag", 0));
        // allevalnum counts both inner and outer evaluators: 2 inner + 1 outer = 3.
        assertEquals(3, rel.getModel().getValue("allevalnum", 0));
        String outerId = rel.getModel().getEntryEntity("outpelentry").get(0).getString("id");
        // evaluatorrealid_tag of row 0 equals the id of the new outpelentry row.
        assertEquals(outerId, rel.getModel().getValue("evaluatorrealid_tag", 0));

        Driver.itemClick(rel, "advcontoolbarap", "deleteevalp");
        FormView del = Driver.lastShown(rel);
        assertEquals(Arrays.asList("甲", "乙", "外聘一"), del.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getString("evaloroutname")).collect(Collectors.toList()));
        // Selecting rows 0 and 2 removes 甲 and 外聘一, leaving only 乙 and no outer entries.
        Driver.selectEntryRows(del, "entryentity", 0, 2);
        Driver.operate(del, "btnok");
        assertEquals("乙", rel.getModel().getValue("evaluator_tag", 0));
        assertEquals(0, rel.getModel().getEntryRowCount("outpelentry"));

        Driver.operate(rel, "submitaer");
        assertTrue(rel.isClosed());
        DynamicObject saved = Store.load("soecadm_demeval", demEval.getPkValue());
        assertEquals(empB.getPkValue(), saved.getDynamicObjectCollection("evalrealentry").get(0)
            .getDynamicObjectCollection("employees").get(0).getDynamicObject("fbasedataid").getPkValue());
        // Submitting closes the form and saves empB as row 0's first employee, with
        // setexternaleval 0.
        assertEquals("0", saved.getString("setexternaleval"));
    }

    /**
     * On the bill, setting setexternaleval to 1 shows addevalp, whose dialog also lists the row's
     * current inner evaluators.
     */
    @Test
    public void billSetsInnerAndOuterEvaluatorsTogether() {
        FormView bill = Driver.openBill("soecadm_demeval", demEval.getPkValue());
        assertTrue(bill.isVisible("setinner"));
        Driver.setValue(bill, "setexternaleval", "1");
        assertTrue(bill.isVisible("addevalp"));
        Driver.selectEntryRows(bill, "evalrealentry", 0);
        FormView dialog = outerDialog(bill, "addevalp", "外聘一", "13900000001");
        assertEquals(empA.getPkValue(), dialog.getModel().getEntryEntity("employees").get(0).get("fbasedataid_id"));
        Driver.operate(dialog, "btnok");
        assertEquals("甲；外聘一", bill.getModel().getValue("evaluator_tag", 0));
        Driver.itemClick(bill, "advcontoolbarap", "addevalp");
        // Reopening the dialog shows the saved outer evaluator in its first row.
        assertEquals("外聘一", Driver.lastShown(bill).getModel().getValue("evaloroutname", 0));
    }

    @Test
    public void outerEvaluatorsMustBeUniqueAndOutsideTheOrganization() {
        // Seeds an internal person with the phone number that is reused below.
        Driver.seed("hrpi_person", map("name", "内部", "phone", "13800000009"));
        FormView rel = relations();
        Driver.selectEntryRows(rel, "evalrealentry", 0);
        Driver.operate(outerDialog(rel, "addouter", "外聘一", "13900000001"), "btnok");

        FormView dialog = outerDialog(rel, "addouter", "外聘二", "13900000001");
        Driver.operate(dialog, "btnok");
        // A phone number already used by an outer evaluator is refused with a tip.
        assertEquals("tip: 手机号13900000001在外部评价者中已存在。", Driver.lastMessage(dialog));
        Driver.setValue(dialog, "evalorouttel", "13800000009", 0);
        Driver.operate(dialog, "newentry");
        int row = dialog.getModel().getEntryRowCount("entryentity") - 1;
        Driver.setValue(dialog, "evalorouttel", "13800000009", row);
        Driver.operate(dialog, "btnok");
        // With the number of an internal person in two rows, both errors are reported together,
        // separated by CRLF.
        assertEquals("message: 操作失败 手机号13800000009在内部人员系统中已存在。\r\n手机号13800000009在外部评价者中已存在。",
            Driver.lastMessage(dialog));
        // The refused dialogs added nothing, so one outer entry remains.
        assertEquals(1, rel.getModel().getEntryRowCount("outpelentry"));

        // The outer-evaluator action needs at least one selected row.
        Driver.selectEntryRows(rel, "evalrealentry", new int[0]);
        Driver.itemClick(rel, "advcontoolbarap", "setouter");
        assertEquals("tip: 请选择要执行的数据。", Driver.lastMessage(rel));
    }

    @Test
    public void evaluatorsWithEvaluationsCannotBeRemoved() {
        // 甲 has a submitted answer with objecttype 2 whose objectid is li's appremper.
        Driver.seed("soeem_evalanswer", map("evaltask", task, "evaluatortype", "1", "evaluatorid",
            empA.getString("id"), "objecttype", "2", "objectid", li.getLong("appremper.id"), "submitstatus", "1"));
        FormView rel = relations();
        Driver.selectEntryRows(rel, "evalrealentry", 0);
        Driver.itemClick(rel, "advcontoolbarap", "deleteevalp");
        FormView del = Driver.lastShown(rel);
        Driver.operate(del, "btnok");
        // Confirming the delete dialog with no row selected is refused.
        assertEquals("tip: 请选择要执行的数据。", Driver.lastMessage(del));
        Driver.selectEntryRows(del, "entryentity", 0);
        Driver.operate(del, "btnok");
        assertEquals("tip: 评价者甲已有评价信息，无法删除。", Driver.lastMessage(del));

        Driver.selectEntryRows(rel, "evalrealentry", 0, 1);
        Driver.itemClick(rel, "advcontoolbarap", "deletedemevalper");
        // Removing every person is refused, since at least one row must remain.
        assertEquals("tip: 请至少保留一行数据。", Driver.lastMessage(rel));
        Driver.selectEntryRows(rel, "evalrealentry", 0);
        Driver.itemClick(rel, "advcontoolbarap", "deletedemevalper");
        // li cannot be removed because an answer exists for that person; wang has no answer and is
        // removed after the Yes answer.
        assertEquals("tip: 李四已有评价信息，无法删除。", Driver.lastMessage(rel));
        Driver.selectEntryRows(rel, "evalrealentry", 1);
        Driver.itemClick(rel, "advcontoolbarap", "deletedemevalper");
        Driver.answer(rel, MessageBoxResult.Yes);
        assertEquals(1, rel.getModel().getEntryRowCount("evalrealentry"));
    }

    /**
     * With the task's content entries cleared, the evaluator and the person are removed as in the
     * previous test but without any answer seeded.
     */
    @Test
    public void evaluatorsAndPersonsOfATaskWithoutContentCanBeRemoved() {
        task.getDynamicObjectCollection("contententryentity").clear();
        Store.save(task);
        FormView rel = relations();
        Driver.selectEntryRows(rel, "evalrealentry", 0);
        Driver.itemClick(rel, "advcontoolbarap", "deleteevalp");
        FormView del = Driver.lastShown(rel);
        Driver.selectEntryRows(del, "entryentity", 0);
        Driver.operate(del, "btnok");
        assertTrue(del.isClosed());
        // The dialog closes and row 0 is left with no inner employees.
        assertEquals(0, rel.getModel().getEntryEntity("evalrealentry").get(0).getDynamicObjectCollection("employees").size());

        Driver.selectEntryRows(rel, "evalrealentry", 1);
        Driver.itemClick(rel, "advcontoolbarap", "deletedemevalper");
        Driver.answer(rel, MessageBoxResult.Yes);
        assertEquals(1, rel.getModel().getEntryRowCount("evalrealentry"));
    }

    @Test
    public void personsAreAddedFromThoseWaitingInTheSameOrg() {
        // 赵六 is in activitystatus 0 and 钱七 in 1, both in the same org as the bill.
        DynamicObject zhao = per("赵六", "0");
        per("钱七", "1");
        FormView rel = relations();
        Driver.itemClick(rel, "advcontoolbarap", "adddemevalper");
        ListView picker = (ListView) Driver.lastShown(rel);
        // The picker lists only 赵六; 钱七 in activitystatus 1 is left out.
        assertEquals(Arrays.asList(zhao.getPkValue()), picker.getRows().stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList()));
        pick(rel, zhao.getPkValue());
        assertEquals(3, rel.getModel().getEntryRowCount("evalrealentry"));
        Driver.operate(rel, "submitaer");
        // The added person has no evaluator yet, so submit is refused until one is set.
        assertEquals("tip: 请为“赵六”添加评价者。", Driver.lastMessage(rel));
        Driver.selectEntryRows(rel, "evalrealentry", 2);
        Driver.itemClick(rel, "advcontoolbarap", "setinner");
        pick(rel, empB.getPkValue());
        Driver.operate(rel, "submitaer");
        DynamicObject added = Store.load("soecadm_demevalper", zhao.getPkValue());
        assertEquals("1", added.getString("activitystatus"));
        // After a successful submit the added person is in activitystatus 1 with the bill's billno
        // DE9 as demevalno.
        assertEquals("DE9", added.getString("demevalno"));
    }
}
