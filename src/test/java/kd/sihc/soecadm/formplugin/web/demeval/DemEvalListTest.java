/*
 * Exercises the demeval list forms through the Driver harness, which seeds records, opens forms
 * and reports shown forms, rows and messages. Setup seeds two users and makes the first one the
 * current user, because several list filters and link checks compare a bill's modifier with that
 * user. The tests cover the tab page that switches between the person list and the bill list, bill
 * links whose target depends on evaltaskstatus, the registration-scoped list with its default
 * filters, and starting an evaluation from selected persons, which checks that they share an org
 * and the isacrpersonnel flag.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static kd.sihc.soecadm.formplugin.web.demeval.DemEvalBillTest.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.host.Driver;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** D2 the evaluation lists (all, tabs) and D4 the list of persons to evaluate. */
public class DemEvalListTest {
    /**
     * me is the current request user; other only appears as the modifier of bills that the current
     * user must not open while they are in status 1.
     */
    private DynamicObject me;
    private DynamicObject other;

    @BeforeEach
    public void setUp() {
        // Both resets come before seeding so records and the permission grant from an earlier test
        // do not leak into this one.
        Driver.reset();
        PermissionServiceHelper.clear();
        me = Driver.seed("bos_user", map("name", "我"));
        other = Driver.seed("bos_user", map("name", "他"));
        // The current user can only be set after seeding, because the id comes from the seeded
        // record.
        RequestContext.get().setCurrUserId(me.getLong("id"));
    }

    /**
     * Keeps the list order, so each assertEquals on ids checks the row order as well as the set.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Three bills: DE1 in status 1 modified by me, DE2 in status 1 modified by the other user, and
     * DE3 in status 2 with a task.
     */
    @Test
    public void allListShowsTabsAndBillsOpenByStatus() {
        DynamicObject task = Driver.seed("soeem_evaltask", map("name", "任务"));
        DynamicObject mine = Driver.seed("soecadm_demeval", map("billno", "DE1", "evaltaskstatus", "1", "modifier", me));
        DynamicObject others = Driver.seed("soecadm_demeval", map("billno", "DE2", "evaltaskstatus", "1", "modifier", other));
        DynamicObject running = Driver.seed("soecadm_demeval", map("billno", "DE3", "evaltaskstatus", "2",
            "modifier", other, "evaltask", task));

        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_demevallist");
        p.setCustomParam("isTrackDetails", true);
        FormView all = Driver.open(p);
        // With isTrackDetails set, the page first shows the person list (soecadm_demevalper);
        // activating tab_demeval then shows the bill list.
        assertEquals("soecadm_demevalper", ((ListView) Driver.lastShown(all)).getBillFormId());
        ((Tab) all.getControl("tabap")).activeTab("tab_demeval");
        ListView list = (ListView) Driver.lastShown(all);
        assertEquals("soecadm_demeval", list.getBillFormId());
        assertFalse(list.isVisible("tblclose"));
        // DE2 is missing because its status is 1 and its modifier is not the current user; DE3 is
        // listed even though the other user modified it, because its status is 2.
        assertEquals(Arrays.asList(mine.getPkValue(), running.getPkValue()), ids(list.getRows()));
        ((Tab) all.getControl("tabap")).activeTab("tab_demeval");
        // Activating the same tab a second time shows no new form, so the page holds only the two
        // lists.
        assertEquals(2, all.getShownForms().size());

        list.hyperLinkClick("billno", mine.getPkValue());
        FormView bill = Driver.lastShown(list);
        assertEquals("民主测评-DE1", bill.getTitle());
        // Before the grant the bill opens in VIEW; after PermissionServiceHelper.grant the same
        // link opens it in EDIT.
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        PermissionServiceHelper.grant(me.getLong("id"), "soecadm_demeval", "4715a0df000000ac");
        list.hyperLinkClick("billno", mine.getPkValue());
        assertEquals(OperationStatus.EDIT, Driver.lastShown(list).getStatus());
        list.hyperLinkClick("billno", others.getPkValue());
        // The list filter hides DE2, but the link handler runs its own check and refuses a
        // status-1 bill whose modifier is someone else.
        assertEquals("tip: 测评任务状态为暂存时，仅修改人是自己的单据允许查看修改。", Driver.lastMessage(list));
        list.hyperLinkClick("billno", running.getPkValue());
        // A bill in status 2 opens the tracking list rather than the bill, and the task's pk is
        // passed as the taskid custom parameter.
        FormView track = Driver.lastShown(list);
        assertEquals("soecadm_evaltracklist", track.getEntityId());
        assertEquals(task.getPkValue(), track.getFormShowParameter().getCustomParam("taskid"));
    }

    /**
     * Only DE1 is referenced by a person row with appremregid 7, so a list opened for registration
     * 7 must show DE1 and not DE2.
     */
    @Test
    public void billListOfARegistrationShowsItsEvaluation() {
        DynamicObject demEval = Driver.seed("soecadm_demeval", map("billno", "DE1", "evaltaskstatus", "2"));
        Driver.seed("soecadm_demeval", map("billno", "DE2", "evaltaskstatus", "2"));
        Driver.seed("soecadm_demevalper", map("appremregid", 7L, "demevalid", demEval.getPkValue()));
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("soecadm_demeval");
        p.setCustomParam("appremregid", 7L);
        p.setCustomParam("org", "100");
        ListView list = (ListView) Driver.open(p);
        assertEquals(Arrays.asList(demEval.getPkValue()), ids(list.getRows()));
        // The org custom parameter becomes the default value of the org.number filter, and
        // evaltaskstatus defaults to the four values 1 to 4.
        assertEquals(Arrays.asList("100"), list.getFilterColumn("org.number").getDefaultValues());
        assertEquals(Arrays.asList("1", "2", "3", "4"), list.getFilterColumn("evaltaskstatus").getDefaultValues());
        p.setCustomParam("appremregid", 8L);
        // Changing appremregid on the same parameter object to 8 empties the rows, so the
        // assertion relies on the rows being queried with the current parameter value.
        assertTrue(list.getRows().isEmpty());
    }

    /**
     * Two persons are in the default state and a third has activitystatus 5; all three share org
     * and appremregid 7.
     */
    @Test
    public void personsListStartsAnEvaluationOfTheSelectedPersons() {
        DynamicObject org = Driver.seed("bos_org", map("name", "总部"));
        DynamicObject depEmp = Driver.seed("hrpi_depemp", map("name", "任职"));
        DynamicObject appRemPer = Driver.seed("soecadm_appremper", map("name", "李四", "depemp", depEmp));
        DynamicObject a = Driver.seed("soecadm_demevalper", map("name", "李四", "org", org, "appremregid", 7L,
            "appremper", appRemPer, "apositionname", "处长"));
        DynamicObject b = Driver.seed("soecadm_demevalper", map("name", "王五", "org", org, "appremregid", 7L));
        Driver.seed("soecadm_demevalper", map("name", "赵六", "org", org, "appremregid", 7L, "activitystatus", "5"));
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("soecadm_demevalper");
        p.setCustomParam("appremregid", 7L);
        p.setCustomParam("org", org.getLong("id"));
        ListView list = (ListView) Driver.open(p);
        // The person with activitystatus 5 is left out of the rows.
        assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue()), ids(list.getRows()));
        // This holds for every fixed column, and it also holds when no column is fixed.
        assertTrue(list.getListColumns().stream().filter(IListColumn::isFixed)
            .allMatch(c -> Arrays.asList("fullnumber", "fullname").contains(c.getListFieldKey())));

        Driver.select(list, a.getPkValue(), b.getPkValue());
        // Running tbl_inpdemeval on the two selected persons opens a new bill with one
        // evalrealentry row per person.
        Driver.operate(list, "tbl_inpdemeval");
        FormView bill = Driver.lastShown(list);
        assertEquals(OperationStatus.ADDNEW, bill.getStatus());
        assertEquals(2, bill.getModel().getEntryRowCount("evalrealentry"));
        assertEquals("处长", bill.getModel().getValue("apositionname", 0));
        // Row 0 takes apositionname from the person and depempid from the depemp of the person's
        // appremper; the header org is the persons' shared org.
        assertEquals(depEmp.getPkValue(), bill.getModel().getValue("depempid", 0));
        assertEquals(org.getPkValue(), ((DynamicObject) bill.getModel().getValue("org")).getPkValue());
        assertNull(Driver.lastMessage(list));
    }

    /**
     * The person's demevalno names the bill, and the bill's evalrealentry row points back to the
     * person; the bill is saved again so that the row is stored.
     */
    @Test
    public void personLinksToItsEvaluation() {
        DynamicObject task = Driver.seed("soeem_evaltask", map("name", "任务"));
        DynamicObject per = Driver.seed("soecadm_demevalper", map("name", "李四", "demevalno", "DE1"));
        DynamicObject demEval = Driver.seed("soecadm_demeval", map("billno", "DE1", "evaltaskstatus", "1",
            "modifier", me, "evaltask", task));
        demEval.getDynamicObjectCollection("evalrealentry").addNew().set("demevalper", per.getPkValue());
        kd.bos.host.Store.save(demEval);
        ListView list = Driver.openList("soecadm_demevalper");
        list.hyperLinkClick("demevalno", per.getPkValue());
        FormView bill = Driver.lastShown(list);
        assertEquals(demEval.getPkValue(), bill.getModel().getPKValue());
        // While the bill is in status 1 and was modified by me, the link opens the bill itself in
        // VIEW.
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        demEval.set("evaltaskstatus", "2");
        kd.bos.host.Store.save(demEval);
        list.hyperLinkClick("demevalno", per.getPkValue());
        // Once the stored bill moves to status 2, the same link opens the tracking page for the
        // bill's task instead.
        assertEquals(task.getPkValue(), Driver.lastShown(list).getFormShowParameter().getCustomParam("taskid"));
    }

    /**
     * Persons a and d carry isacrpersonnel 1, b is in another org, and c is in the same org
     * without the flag.
     */
    @Test
    public void personsOfOtherOrgsOrManyCrossPersonnelCannotStartTogether() {
        DynamicObject org = Driver.seed("bos_org", map("name", "总部"));
        DynamicObject org2 = Driver.seed("bos_org", map("name", "分部"));
        DynamicObject a = Driver.seed("soecadm_demevalper", map("name", "甲", "org", org, "isacrpersonnel", "1"));
        DynamicObject b = Driver.seed("soecadm_demevalper", map("name", "乙", "org", org2));
        DynamicObject c = Driver.seed("soecadm_demevalper", map("name", "丙", "org", org));
        DynamicObject d = Driver.seed("soecadm_demevalper", map("name", "丁", "org", org, "isacrpersonnel", "1"));
        ListView list = Driver.openList("soecadm_demevalper");
        Driver.select(list, a.getPkValue(), b.getPkValue());
        Driver.operate(list, "tbl_inpdemeval");
        // a and b differ in both org and flag, and the org message is the one reported.
        assertEquals("tip: 待民主测评人员的人事管理组织不同，无法发起民主测评。", Driver.lastMessage(list));
        Driver.select(list, a.getPkValue(), c.getPkValue());
        Driver.operate(list, "tbl_inpdemeval");
        assertEquals("tip: 仅相同干部管理权的单据允许发起民主测评。", Driver.lastMessage(list));
        // After both refusals the list has shown no form at all.
        assertTrue(list.getShownForms().isEmpty());
        // persons who all have the flag share the same cadre management right
        Driver.select(list, a.getPkValue(), d.getPkValue());
        Driver.operate(list, "tbl_inpdemeval");
        // a and d share both the org and the flag, so the bill opens with both rows.
        assertEquals(2, Driver.lastShown(list).getModel().getEntryRowCount("evalrealentry"));
    }
}
