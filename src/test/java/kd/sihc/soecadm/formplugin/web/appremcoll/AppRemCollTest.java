/*
 * Tests the appointment and removal collaboration bill: its edit form, its list with multi_finish,
 * and the four input pages that the list opens according to bill type and main-post flag. Each
 * test resets the host and seeds one person and one organization. coll builds bills for that
 * person with type "1" appoint or "2" remove, ismainpost "1" or "0", and a status that the
 * assertions treat as "0" open and "1" finished. Most tests exercise the held-post fields
 * tcompany, tdepartment and tposition and the way a change to one clears or fills the others.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.list.IListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** L1–L6: the collaboration bill, its list and its four input pages. */
public class AppRemCollTest {
    private static final String COLL = "soecadm_appremcoll";

    /**
     * Seeded again for each test, so every bill from coll refers to this person and organization.
     */
    private DynamicObject person;
    private DynamicObject org;

    @BeforeEach
    public void setUp() {
        Driver.reset();
        person = Driver.seed("hrpi_person", map("name", "张三", "number", "E001"));
        org = Driver.seed("haos_adminorghr", map("name", "集团", "boid", 1L));
    }

    /**
     * Builds a map from alternating key and value arguments; it is package visible so other tests
     * here can reuse it.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Parses yyyy-MM-dd text and turns a bad date into an unchecked exception, so test data stays
     * a single expression.
     */
    static Date d(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A collaboration bill of the person: type 1 appoint / 2 remove, main post "1"/"0". */
    private DynamicObject coll(String type, String mainPost, Date effect, String status) {
        // Every bill carries the appointment position name 副处长 and the removal position name 处长,
        // which the input pages are expected to show.
        return Driver.seed(COLL, map("fullname", "张三", "fullnumber", "E001", "appremper", person.getPkValue(),
            "type", type, "ismainpost", mainPost, "effectdate", effect, "status", status, "org", org.getPkValue(),
            "apositionname", "副处长", "rpositionname", "处长"));
    }

    /**
     * Reloads the bill from the store, so assertions see what was saved and not the view's model.
     */
    private static DynamicObject stored(DynamicObject o) {
        return Store.load(COLL, o.getPkValue());
    }

    /** Opens the list, selects the bills and runs input; returns the input page it opened. */
    private static FormView input(ListView list, DynamicObject... bills) {
        // The page opened depends on the selected bills, so the caller chooses the page only
        // through which bills it passes.
        Driver.select(list, Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
        Driver.operate(list, "input");
        return Driver.lastShown(list);
    }

    @Test
    public void l1BillEditShowsRemovalAndFinishesAfterTheDateWarning() {
        // A finished main-post removal dated 2024-03-01 becomes the person's latest finished date.
        // It sets the picker's minDate and is the date the earlier-date warning quotes.
        coll("2", "1", d("2024-03-01"), "1");
        DynamicObject bill = coll("2", "1", d("2024-05-01"), "0");
        FormView v = Driver.openBill(COLL, bill.getPkValue());
        assertEquals(OperationStatus.EDIT, v.getStatus());
        assertEquals("任免协作单-张三", v.getTitle());
        assertEquals("处长", ((Label) v.getControl("lbl_arname")).getText());
        // A removal bill shows the removal position name, hides the appointment label panel and
        // shows the held-post panel.
        assertFalse(v.isVisible("flex_applbl"));
        assertTrue(v.isVisible("flex_tempposition"));
        assertEquals(d("2024-03-01"), ((Control) v.getControl("effectdate")).getState().get("minDate"));

        // Pattern "2" with a department and a job but no company fails finishing with the
        // company-required message.
        Driver.setValue(v, "tpostpattern", "2");
        Driver.setValue(v, "tdepartment", org.getPkValue());
        Driver.setValue(v, "tjob", Driver.seed("hbjm_jobhr", map("name", "处长")).getPkValue());
        Driver.operate(v, "finish");
        assertTrue(Driver.lastMessage(v).endsWith("请填写“任职公司”。"));
        Driver.setValue(v, "tcompany", org.getPkValue());
        // Setting the company clears the department that was chosen before it.
        assertNull(v.getModel().getValue("tdepartment"));
        Driver.setValue(v, "tdepartment", org.getPkValue());
        // 2024-02-01 is earlier than 2024-03-01, so finishing first asks for confirmation and
        // stores nothing until the answer.
        Driver.setValue(v, "effectdate", d("2024-02-01"));
        Driver.operate(v, "finish");
        assertTrue(Driver.lastMessage(v).startsWith("confirm: 张三的实际生效日期早于其最近一次已完成任免的实际生效日期2024-03-01"));
        assertEquals("0", stored(bill).getString("status"));
        // Answering Yes finishes the bill with status "1", a finish time, isterminatereg set and
        // the earlier date kept. The form and any later open are then read-only.
        Driver.answer(v, MessageBoxResult.Yes);
        assertEquals("1", stored(bill).getString("status"));
        assertNotNull(stored(bill).getDate("finishtime"));
        assertTrue(stored(bill).getBoolean("isterminatereg"));
        assertEquals(d("2024-02-01"), stored(bill).getDate("effectdate"));
        assertEquals(OperationStatus.VIEW, v.getFormShowParameter().getStatus());
        assertEquals(OperationStatus.VIEW, Driver.openBill(COLL, bill.getPkValue()).getStatus());
    }

    @Test
    public void l1HeldPostFieldsFollowEachOtherAndTheirPickers() {
        // company and other share a seeded org type. dept hangs under company and has no org type
        // of its own, which is why the company picker refuses it below.
        DynamicObject std = Driver.seed("haos_adminorgtypestd", map("id", 1010L));
        DynamicObject type = Driver.seed("haos_adminorgtype", map("adminorgtypestd", std.getPkValue()));
        DynamicObject company = Driver.seed("haos_adminorghr", map("boid", 100L, "orgtype", type.getPkValue()));
        DynamicObject other = Driver.seed("haos_adminorghr", map("boid", 200L, "orgtype", type.getPkValue()));
        DynamicObject dept = Driver.seed("haos_adminorghr", map("boid", 101L, "company", company.getPkValue(),
            "parentorg", company.getPkValue()));
        DynamicObject level = Driver.seed("hbjm_joblevelhr", map("name", "L1"));
        DynamicObject job = Driver.seed("hbjm_jobhr", map("joblevels", new Object[] {level.getPkValue()}));
        DynamicObject post = Driver.seed("hbpm_positionhr", map("adminorg", dept.getPkValue(), "job", job.getPkValue()));
        FormView v = Driver.openBill(COLL, coll("2", "1", d("2024-05-01"), "0").getPkValue());

        Driver.setValue(v, "tpostpattern", "1");
        // pickF7 reports whether the picker accepted the row: the department is refused for
        // tcompany, while the position is accepted.
        assertFalse(Driver.pickF7(v, "tcompany", -1, dept.getPkValue()));
        assertTrue(Driver.pickF7(v, "tposition", -1, post.getPkValue()));
        // Picking the position fills in its department, that department's company, and the level
        // of the position's job.
        assertEquals(dept.getPkValue(), v.getModel().getValue("tdepartment_id"));
        assertEquals(company.getPkValue(), v.getModel().getValue("tcompany_id"));
        assertEquals(level.getPkValue(), v.getModel().getValue("tjoblevel_id"));
        // With pattern "1" the position becomes a required field.
        assertTrue(((Control) v.getControl("tposition")).getState().get("mustInput").equals(true));

        // a company picked by hand clears the department, whose clearing clears the position and so the company
        Driver.setValue(v, "tcompany", other.getPkValue());
        assertNull(v.getModel().getValue("tdepartment"));
        assertNull(v.getModel().getValue("tposition"));
        assertNull(v.getModel().getValue("tcompany"));
        // Once the cascade settles, setting the company again keeps it. The department picker then
        // refuses dept, whose company is not the chosen one.
        Driver.setValue(v, "tcompany", other.getPkValue());
        assertEquals(other.getPkValue(), v.getModel().getValue("tcompany_id"));
        assertFalse(Driver.pickF7(v, "tdepartment", -1, dept.getPkValue()));
    }

    @Test
    public void l1AManualChangeClearsWhatNoLongerFitsAfterWriteBacksThatChangedNothing() {
        DynamicObject company = Driver.seed("haos_adminorghr", map("boid", 100L));
        DynamicObject dept = Driver.seed("haos_adminorghr", map("boid", 101L, "company", company.getPkValue()));
        DynamicObject other = Driver.seed("haos_adminorghr", map("boid", 102L, "company", company.getPkValue()));
        DynamicObject post = Driver.seed("hbpm_positionhr", map("adminorg", dept.getPkValue()));
        FormView v = Driver.openBill(COLL, coll("2", "1", d("2024-05-01"), "0").getPkValue());
        Driver.setValue(v, "tpostpattern", "1");
        // The department is chosen before the position, so the position belongs to the department
        // already on the form.
        Driver.setValue(v, "tdepartment", dept.getPkValue());
        // the position's department was already chosen; changing it by hand drops the position
        Driver.setValue(v, "tposition", post.getPkValue());
        Driver.setValue(v, "tdepartment", other.getPkValue());
        assertNull(v.getModel().getValue("tposition"));

        // The position is set again and saved, so the refresh below reloads these held-post
        // values.
        Driver.setValue(v, "tposition", post.getPkValue());
        Driver.operate(v, "save");
        // clearing the company clears the position, whose own company clearing changes nothing
        Driver.setValue(v, "tcompany", null);
        // The refresh reloads the saved values. Setting a company of another organization
        // afterwards still clears the department.
        Driver.operate(v, "refresh");
        Driver.setValue(v, "tcompany", Driver.seed("haos_adminorghr", map("boid", 200L)).getPkValue());
        assertNull(v.getModel().getValue("tdepartment"));
    }

    @Test
    public void l2ListRejectsMixedOrganizationsFinishesAndOpensTheRightInputPage() {
        // otherOrg belongs to a second organization and is used only to make a mixed selection.
        DynamicObject appoint = coll("1", "1", d("2024-05-01"), "0");
        DynamicObject otherOrg = Driver.seed(COLL, map("fullname", "李四", "type", "2", "ismainpost", "0",
            "effectdate", d("2024-05-01"), "status", "0", "org", Driver.seed("haos_adminorghr", map("boid", 2L)).getPkValue()));
        ListView list = Driver.openList(COLL);
        // Every full name column of the list is fixed.
        assertTrue(list.getListColumns().stream().filter(c -> "fullname".equals(c.getListFieldKey()))
            .allMatch(IListColumn::isFixed));

        DynamicObject remove = coll("2", "0", d("2024-05-02"), "0");
        // An appointment alone opens soecadm_inpapp, while an appointment together with a removal
        // opens the general soecadm_inputcoll page.
        assertEquals("soecadm_inpapp", input(list, appoint).getEntityId());
        assertEquals("soecadm_inputcoll", input(list, appoint, remove).getEntityId());

        Driver.select(list, appoint.getPkValue(), otherOrg.getPkValue());
        // Bills of different organizations are refused with a tip, and none of them finishes.
        Driver.operate(list, "multi_finish");
        assertEquals("tip: 仅相同“人事管理组织”的单据允许完成。", Driver.lastMessage(list));
        assertEquals("0", stored(appoint).getString("status"));

        // The refresh count is read first, so the assertion requires at least one list refresh
        // from this finish.
        int refreshed = list.getRefreshCount();
        Driver.select(list, appoint.getPkValue(), remove.getPkValue());
        Driver.operate(list, "multi_finish");
        assertEquals("1", stored(appoint).getString("status"));
        assertEquals("1", stored(remove).getString("status"));
        assertTrue(list.getRefreshCount() > refreshed);
    }

    @Test
    public void l2SameDayMainPostChangeDropsTheHeldPostWhenConfirmed() {
        DynamicObject company = Driver.seed("haos_adminorghr", map("boid", 9L));
        // A main-post appointment and a main-post removal on the same date, with a held post saved
        // on the removal, lead to a confirmation before finishing.
        DynamicObject appoint = coll("1", "1", d("2024-05-01"), "0");
        DynamicObject remove = coll("2", "1", d("2024-05-01"), "0");
        DynamicObject held = stored(remove);
        held.set("tcompany", company.getPkValue());
        held.set("tpostpattern", "1");
        Store.save(held);
        ListView list = Driver.openList(COLL);
        Driver.select(list, appoint.getPkValue(), remove.getPkValue());
        Driver.operate(list, "multi_finish");
        assertTrue(Driver.lastMessage(list).startsWith("confirm: 新主任职的任职实际生效日期与主任职的免职实际生效日期相同"));
        Driver.answer(list, MessageBoxResult.Yes);
        assertEquals("1", stored(remove).getString("status"));
        assertEquals("1", stored(appoint).getString("status"));
        // Answering Yes finishes both bills and clears the removal's held post, leaving tcompany
        // null and tpostpattern an empty string.
        assertNull(stored(remove).get("tcompany"));
        assertEquals("", stored(remove).getString("tpostpattern"));
    }

    @Test
    public void l2SameDayMainPostChangeAsksOnceEvenBeforeAnEarlierFinish() {
        // A finished removal dated 2024-06-01 would also raise the earlier-date warning, yet only
        // one confirm message may appear.
        coll("2", "1", d("2024-06-01"), "1");
        DynamicObject appoint = coll("1", "1", d("2024-05-01"), "0");
        DynamicObject remove = coll("2", "1", d("2024-05-01"), "0");
        ListView list = Driver.openList(COLL);
        Driver.select(list, appoint.getPkValue(), remove.getPkValue());
        Driver.operate(list, "multi_finish");
        assertEquals(1, Driver.messages(list).stream().filter(m -> m.startsWith("confirm:")).count());
        // Answering No still finishes both bills.
        Driver.answer(list, MessageBoxResult.No);
        assertEquals("1", stored(appoint).getString("status"));
        assertEquals("1", stored(remove).getString("status"));
    }

    @Test
    public void l2MainPostsWithoutDatesListTheirErrorsAndStayOpen() {
        // Main posts without dates fail on both bills. The result dialog lists two messages, and
        // neither bill finishes.
        DynamicObject appoint = coll("1", "1", null, "0");
        DynamicObject remove = coll("2", "1", null, "0");
        ListView list = Driver.openList(COLL);
        Driver.select(list, appoint.getPkValue(), remove.getPkValue());
        Driver.operate(list, "multi_finish");
        FormView result = Driver.lastShown(list);
        assertEquals("bos_operationresult", result.getEntityId());
        assertEquals(2, ((List<?>) result.getFormShowParameter().getCustomParam("messageList")).size());
        assertEquals("0", stored(appoint).getString("status"));
        assertEquals("0", stored(remove).getString("status"));
    }

    @Test
    public void l3GeneralInputAddsAHeldPostRowWhenTheDatesPartAndFinishesAll() {
        // The job set as dismissposi in soebs_sihcconfig is the one that pattern "2" fills in
        // below.
        DynamicObject job = Driver.seed("hbjm_jobhr", map("name", "待安排"));
        Driver.seed("soebs_sihcconfig", map("dismissposi", job.getPkValue()));
        DynamicObject appoint = coll("1", "1", d("2024-05-01"), "0");
        DynamicObject remove = coll("2", "1", d("2024-05-01"), "0");
        ListView list = Driver.openList(COLL);
        FormView v = input(list, appoint, remove);
        // Both bills become rows, and the held-post entry stays empty and hidden while the two
        // dates match.
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(0, v.getModel().getEntryRowCount("tentryentity"));
        assertFalse(v.isVisible("t_flex"));

        // Moving the appointment to 2024-06-01 separates it from the removal's date. That adds one
        // held-post row, whose tid is the removal bill.
        Driver.setValue(v, "effectdate", d("2024-06-01"), 0);
        assertEquals(1, v.getModel().getEntryRowCount("tentryentity"));
        assertTrue(v.isVisible("t_flex"));
        assertEquals(remove.getPkValue(), v.getModel().getValue("tid", 0));
        // Pattern "2" fills in the configured job and disables the position on that row.
        Driver.setValue(v, "tpostpattern", "2", 0);
        assertEquals(job.getPkValue(), v.getModel().getValue("tjob_id", 0));
        assertFalse(v.isEnabled("tposition", 0));

        // Finishing closes the page, shows success on the list, and writes the new date and the
        // held-post values to each bill.
        Driver.operate(v, "finish");
        assertTrue(v.isClosed());
        assertEquals("success: 任免协作已完成。", Driver.lastMessage(list));
        assertEquals("1", stored(appoint).getString("status"));
        assertEquals(d("2024-06-01"), stored(appoint).getDate("effectdate"));
        assertEquals(job.getPkValue(), stored(remove).getLong("tjob.id"));
        assertEquals("2", stored(remove).getString("tpostpattern"));
    }

    @Test
    public void l3HeldPostRowClearsWhatAManualChangeLeavesUnfitting() {
        DynamicObject company = Driver.seed("haos_adminorghr", map("boid", 100L));
        DynamicObject dept = Driver.seed("haos_adminorghr", map("boid", 101L, "company", company.getPkValue()));
        DynamicObject other = Driver.seed("haos_adminorghr", map("boid", 102L, "company", company.getPkValue()));
        DynamicObject post = Driver.seed("hbpm_positionhr", map("adminorg", dept.getPkValue()));
        FormView v = input(Driver.openList(COLL), coll("1", "1", d("2024-05-01"), "0"), coll("2", "1", d("2024-05-01"), "0"));
        // The dates are separated first so that a held-post row exists to edit.
        Driver.setValue(v, "effectdate", d("2024-06-01"), 0);
        Driver.setValue(v, "tpostpattern", "1", 0);
        Driver.setValue(v, "tdepartment", dept.getPkValue(), 0);
        // a department of the same company keeps the company; changing that by hand drops the department
        Driver.setValue(v, "tdepartment", other.getPkValue(), 0);
        Driver.setValue(v, "tcompany", Driver.seed("haos_adminorghr", map("boid", 200L)).getPkValue(), 0);
        assertNull(v.getModel().getValue("tdepartment", 0));

        Driver.setValue(v, "tdepartment", dept.getPkValue(), 0);
        Driver.setValue(v, "tposition", post.getPkValue(), 0);
        // the position's department was already chosen; changing it by hand drops the position
        Driver.setValue(v, "tdepartment", other.getPkValue(), 0);
        assertNull(v.getModel().getValue("tposition", 0));
    }

    @Test
    public void l3HeldPostPatternCanBeCleared() {
        FormView v = input(Driver.openList(COLL), coll("1", "1", d("2024-05-01"), "0"), coll("2", "1", d("2024-05-01"), "0"));
        Driver.setValue(v, "effectdate", d("2024-06-01"), 0);
        Driver.setValue(v, "tpostpattern", "1", 0);
        // Clearing the pattern leaves null rather than falling back to a default.
        Driver.setValue(v, "tpostpattern", null, 0);
        assertNull(v.getModel().getValue("tpostpattern", 0));
    }

    @Test
    public void l3BatchTipNeedsSelectedRowsAndDefaultDateFillsEveryRow() {
        DynamicObject a = coll("1", "0", null, "0");
        DynamicObject b = coll("2", "0", null, "0");
        FormView v = input(Driver.openList(COLL), a, b);
        AdvContainer tips = v.getControl("advconap");
        // With no entry row selected, showTips returns null and shows the select-data tip.
        assertNull(tips.showTips());
        assertEquals("tip: 请选择要执行的数据。", Driver.lastMessage(v));
        // With only row 1 selected, the batch dialog's value goes to that row, and row 0 keeps an
        // empty string.
        Driver.selectEntryRows(v, "entryentity", 1);
        tips.showTips();
        FormView dialog = Driver.lastShown(v);
        Driver.setValue(dialog, "dispbatchnumber", "2024-08");
        Driver.click(dialog, "btnok");
        assertEquals("", v.getModel().getValue("dispbatchnumber", 0));
        assertEquals("2024-08", v.getModel().getValue("dispbatchnumber", 1));

        // The default effective date fills in the date of every row.
        Driver.setValue(v, "defeffectdate", d("2024-07-01"));
        assertEquals(d("2024-07-01"), v.getModel().getValue("effectdate", 1));
        // Save stores the date and the batch number but keeps status "0".
        Driver.operate(v, "save");
        assertEquals(d("2024-07-01"), stored(b).getDate("effectdate"));
        assertEquals("2024-08", stored(b).getString("dispbatchnumber"));
        assertEquals("0", stored(b).getString("status"));
    }

    @Test
    public void l4MainPostRemovalInputKeepsThePickedHeldPost() {
        DynamicObject company = Driver.seed("haos_adminorghr", map("boid", 100L));
        DynamicObject dept = Driver.seed("haos_adminorghr", map("boid", 101L, "company", company.getPkValue()));
        DynamicObject post = Driver.seed("hbpm_positionhr", map("adminorg", dept.getPkValue()));
        DynamicObject remove = coll("2", "1", null, "0");
        ListView list = Driver.openList(COLL);
        FormView v = input(list, remove);
        // A single main-post removal opens soecadm_inpremmain, which shows the removal position
        // name and the held-post panel.
        assertEquals("soecadm_inpremmain", v.getEntityId());
        assertEquals("处长", v.getModel().getValue("rpositionname"));
        assertTrue(v.isVisible("t_flex"));

        Driver.setValue(v, "tpostpattern", "1");
        // Picking the position fills in its department and company, as on the bill form.
        assertTrue(Driver.pickF7(v, "tposition", -1, post.getPkValue()));
        assertEquals(dept.getPkValue(), v.getModel().getValue("tdepartment_id"));
        assertEquals(company.getPkValue(), v.getModel().getValue("tcompany_id"));
        Driver.setValue(v, "effectdate", d("2024-05-01"));
        // Save closes the page, shows success on the list, and stores the position and department
        // while the status stays "0".
        Driver.operate(v, "save");
        assertTrue(v.isClosed());
        assertEquals("success: 保存成功。", Driver.lastMessage(list));
        DynamicObject saved = stored(remove);
        assertEquals(post.getPkValue(), saved.getLong("tposition.id"));
        assertEquals(dept.getPkValue(), saved.getLong("tdepartment.id"));
        assertEquals("0", saved.getString("status"));
    }

    @Test
    public void l4ManualCompanyChangeClearsTheDepartmentAndThePatternCanBeCleared() {
        DynamicObject company = Driver.seed("haos_adminorghr", map("boid", 100L));
        DynamicObject dept = Driver.seed("haos_adminorghr", map("boid", 101L, "company", company.getPkValue()));
        DynamicObject other = Driver.seed("haos_adminorghr", map("boid", 102L, "company", company.getPkValue()));
        FormView v = input(Driver.openList(COLL), coll("2", "1", null, "0"));
        Driver.setValue(v, "tpostpattern", "1");
        Driver.setValue(v, "tdepartment", dept.getPkValue());
        Driver.setValue(v, "tdepartment", other.getPkValue());
        // A company of another organization, set by hand, clears the department even though it was
        // the last field set.
        Driver.setValue(v, "tcompany", Driver.seed("haos_adminorghr", map("boid", 200L)).getPkValue());
        assertNull(v.getModel().getValue("tdepartment"));

        // Clearing the pattern on this page also leaves null.
        Driver.setValue(v, "tpostpattern", null);
        assertNull(v.getModel().getValue("tpostpattern"));
    }

    @Test
    public void l4ManualDepartmentChangeClearsAPositionOfTheChosenDepartment() {
        DynamicObject company = Driver.seed("haos_adminorghr", map("boid", 100L));
        DynamicObject dept = Driver.seed("haos_adminorghr", map("boid", 101L, "company", company.getPkValue()));
        DynamicObject other = Driver.seed("haos_adminorghr", map("boid", 102L, "company", company.getPkValue()));
        DynamicObject post = Driver.seed("hbpm_positionhr", map("adminorg", dept.getPkValue()));
        FormView v = input(Driver.openList(COLL), coll("2", "1", null, "0"));
        Driver.setValue(v, "tpostpattern", "1");
        Driver.setValue(v, "tdepartment", dept.getPkValue());
        Driver.setValue(v, "tposition", post.getPkValue());
        // other replaces dept by hand, so post, which belongs to dept, is cleared.
        Driver.setValue(v, "tdepartment", other.getPkValue());
        assertNull(v.getModel().getValue("tposition"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void l5NonMainRemovalInputNeedsTheDateThenFinishesWithItsAttachment() {
        DynamicObject remove = coll("2", "0", null, "0");
        ListView list = Driver.openList(COLL);
        FormView first = input(list, remove);
        // A single non-main removal opens soecadm_inpremnotmain, where the name field is disabled.
        assertEquals("soecadm_inpremnotmain", first.getEntityId());
        assertFalse(first.isEnabled("name"));
        first.<AttachmentPanel>getControl("attachmentpanelap").upload(map("name", "old.pdf", "url", "tmp/old.pdf",
            "uid", "u0"));
        // Finishing without a date fails with the required-field error, keeps the page open and
        // leaves the status at "0".
        Driver.operate(first, "finish");
        assertFalse(first.isClosed());
        assertEquals("error: 请填写“实际生效日期”。", Driver.lastMessage(first));
        assertEquals("0", stored(remove).getString("status"));
        Driver.setValue(first, "effectdate", d("2024-05-01"));
        // Saving with the date stores the uploaded file, so reopening the page shows old.pdf.
        Driver.operate(first, "save");

        FormView v = input(list, remove);
        AttachmentPanel panel = v.getControl("attachmentpanelap");
        List<Map<String, Object>> shown = (List<Map<String, Object>>) panel.getState().get("boundData");
        assertEquals("old.pdf", shown.get(0).get("name"));
        // Removing the shown file deletes it from the bill's stored attachments straight away,
        // before any save.
        panel.remove(shown.get(0));
        assertTrue(AttachmentServiceHelper.getAttachments(COLL, remove.getPkValue(), "attachmentpanel").isEmpty());
        panel.upload(map("name", "a.pdf", "url", "tmp/a.pdf", "uid", "u1"));
        Driver.operate(v, "finish");
        assertTrue(v.isClosed());
        assertEquals("1", stored(remove).getString("status"));
        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments(COLL, remove.getPkValue(), "attachmentpanel");
        assertEquals(1, files.size());
        // The stored url contains the bill id followed by an encoded slash and the file name.
        assertTrue(String.valueOf(files.get(0).get("url")).contains(remove.getPkValue() + "%2Fa.pdf"));
    }

    @Test
    public void l6AppointmentInputAsksBeforeFinishingAnEarlierDate() {
        // A finished non-main removal dated 2024-06-01 is later than the new 2024-05-01, so
        // finishing asks first.
        coll("2", "0", d("2024-06-01"), "1");
        DynamicObject appoint = coll("1", "0", d("2024-07-01"), "0");
        ListView list = Driver.openList(COLL);
        FormView v = input(list, appoint);
        assertEquals("soecadm_inpapp", v.getEntityId());
        assertEquals("副处长", v.getModel().getValue("apositionname"));

        Driver.setValue(v, "effectdate", d("2024-05-01"));
        Driver.operate(v, "finish");
        assertTrue(Driver.lastMessage(v).startsWith("confirm: 张三的实际生效日期早于"));
        // Answering No leaves the page open and the bill unfinished. Finishing again and answering
        // Yes finishes it with the earlier date.
        Driver.answer(v, MessageBoxResult.No);
        assertFalse(v.isClosed());
        assertEquals("0", stored(appoint).getString("status"));

        Driver.operate(v, "finish");
        Driver.answer(v, MessageBoxResult.Yes);
        assertTrue(v.isClosed());
        assertEquals("1", stored(appoint).getString("status"));
        assertTrue(stored(appoint).getBoolean("isterminatereg"));
        assertEquals(d("2024-05-01"), stored(appoint).getDate("effectdate"));
        assertEquals("success: 任免协作已完成。", Driver.lastMessage(list));
    }

    @Test
    public void trackDetailsListHidesItsCloseButton() {
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setBillFormId(COLL);
        // With isTrackDetails set to true the list hides its close button, while a list opened
        // normally shows it.
        p.setCustomParam("isTrackDetails", true);
        assertFalse(Driver.open(p).isVisible("tblclose"));
        assertTrue(Driver.openList(COLL).isVisible("tblclose"));
    }
}
