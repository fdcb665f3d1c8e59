/*
 * Covers the departure-audit bill, its list, and the single and multi recording pages, with bills
 * built by the shared activity test data helpers. setUp only resets the host, so each test creates
 * its own pending bills, status 0. The tests check that completing a bill stores the opinion and
 * moves it to status 2. They also check that a bill reopened with openfromrec refuses saving once
 * it is no longer pending, and that completion outside the user's data rule is refused. Recording
 * from the list fills and completes one bill or several, and the multi page can pick up a
 * remaining pending bill.
 */
package kd.sihc.soecadm.formplugin.web.outaudit;

import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.bill;
import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.employee;
import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** O1 the departure audit bill and list, O2 recording departure audits on one bill or several. */
public class OutAuditTest {

    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    @Test
    public void billCompletesAndRefusesSavingWhenNoLongerPending() {
        // A pending audit for the named person with no extra values.
        DynamicObject audit = bill("soecadm_outaudit", "0", "张三", values());
        FormView view = Driver.openBill("soecadm_outaudit", audit.getPkValue());
        assertEquals("离任审计-张三", view.getFormShowParameter().getCaption());
        Driver.setValue(view, "opinion", "无问题");
        // Completion stores the opinion, sets status 2 and switches the page to VIEW.
        Driver.operate(view, "bar_compl");
        DynamicObject stored = Store.load("soecadm_outaudit", audit.getPkValue());
        assertEquals("2", stored.getString("activitystatus"));
        assertEquals("无问题", stored.getString("opinion"));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());

        // Opening with openfromrec set gives EDIT even for a done bill, but the save is refused
        // because the bill is no longer pending, and the stored opinion is unchanged.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("soecadm_outaudit");
        p.setPkId(audit.getPkValue());
        p.setCustomParam("openfromrec", true);
        FormView fromRec = Driver.open(p);
        assertEquals(OperationStatus.EDIT, fromRec.getFormShowParameter().getStatus());
        Driver.setValue(fromRec, "opinion", "改");
        Driver.operate(fromRec, "bar_save");
        assertEquals("error: 仅待处理的单据允许保存。", Driver.lastMessage(fromRec));
        assertEquals("无问题", Store.load("soecadm_outaudit", audit.getPkValue()).getString("opinion"));
    }

    @Test
    public void billRefusedOnCompletionStaysEditable() {
        // the record's authorising org lies outside the user's data rule, so completing it is refused
        DynamicObject audit = bill("soecadm_outaudit", "0", "张三", values());
        // The authorising entry is saved before the data rule is set for the current user, so the
        // refusal is judged on the stored record.
        audit.getDynamicObjectCollection("authentry").addNew().set("authorg",
            Driver.seed("bos_org", values("name", "一处")).getPkValue());
        Store.save(audit);
        PermissionServiceHelper.setDataRule(RequestContext.get().getCurrUserId(), "soecadm_outaudit",
            new QFilter("authentry.authorg", "=", 0L));
        FormView view = Driver.openBill("soecadm_outaudit", audit.getPkValue());
        Driver.operate(view, "bar_compl");
        // Refusal leaves status 0 and the page still editable.
        assertEquals("0", Store.load("soecadm_outaudit", audit.getPkValue()).getString("activitystatus"));
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
    }

    @Test
    public void oneAuditIsRecordedFromTheList() {
        long talker = employee("王五");
        // Besides its leader and category C, the bill takes the talker employee; recording is
        // expected to join the talker's name and the leader with a full-width semicolon.
        DynamicObject audit = bill("soecadm_outaudit", "0", "张三", values("auditleader", "审计组",
            "percategory", "C"), talker);
        ListView list = Driver.openList("soecadm_outaudit");
        Driver.select(list, audit.getPkValue());
        // With one bill selected, recording opens the single page, prefilled from the bill.
        Driver.operate(list, "inpoutaudit");
        FormView single = Driver.lastShown(list);
        assertEquals("soecadm_outaudit_single", single.getFormId());
        assertEquals("审计组", single.getModel().getValue("auditleader"));
        Driver.setValue(single, "feedback", "已反馈");
        Driver.operate(single, "btn_compl");
        // Completing on the single page saves and then closes it.
        assertTrue(single.isClosed());
        DynamicObject stored = Store.load("soecadm_outaudit", audit.getPkValue());
        assertEquals("2", stored.getString("activitystatus"));
        assertEquals("已反馈", stored.getString("feedback"));
        assertEquals("王五；审计组", stored.getString("jconvoperson"));
    }

    @Test
    public void severalAuditsAreRecordedTogether() {
        DynamicObject first = bill("soecadm_outaudit", "0", "甲", values());
        DynamicObject second = bill("soecadm_outaudit", "0", "乙", values());
        DynamicObject third = bill("soecadm_outaudit", "0", "丙", values());
        ListView list = Driver.openList("soecadm_outaudit");
        // With two bills selected, the multi page opens with one row per bill.
        Driver.select(list, first.getPkValue(), second.getPkValue());
        Driver.operate(list, "inpoutaudit");
        FormView multi = Driver.lastShown(list);
        assertEquals("soecadm_outaudit_multi", multi.getFormId());
        assertEquals(2, multi.getModel().getEntryRowCount("entryentity"));

        // Delete with no rows selected only gives a select-data tip.
        Driver.itemClick(multi, "toolbar_operation", "btn_del");
        assertEquals("tip: 请选择要执行的数据。", Driver.lastMessage(multi));
        Driver.itemClick(multi, "toolbar_operation", "btn_add");
        // The picker offers just the third bill, the one pending bill not already listed.
        ListView picker = (ListView) Driver.lastShown(multi);
        List<Object> offered = new ArrayList<>();
        picker.getRows().forEach(row -> offered.add(row.getPkValue()));
        assertEquals(1, offered.size());
        Driver.select(picker, third.getPkValue());
        Driver.click(picker, "btnok");
        assertEquals(3, multi.getModel().getEntryRowCount("entryentity"));

        // One header opinion is applied to all three bills, and each is completed.
        Driver.setValue(multi, "opinion", "同意");
        Driver.operate(multi, "btn_compl");
        for (DynamicObject b : new DynamicObject[] {first, second, third}) {
            DynamicObject stored = Store.load("soecadm_outaudit", b.getPkValue());
            assertEquals("同意", stored.getString("opinion"));
            assertEquals("2", stored.getString("activitystatus"));
        }
    }
}
