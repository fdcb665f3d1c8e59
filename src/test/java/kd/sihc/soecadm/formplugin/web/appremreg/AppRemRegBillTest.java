/*
 * Opens the registration form, its supplementary variant and the transfer-confirmation dialog
 * through Driver, using records laid out by AppRemRegData. It then checks model values, control
 * state, messages and what Store holds afterwards. Most tests build the fixture with
 * AppRemRegData.cadre, store a bill with d.bill, edit stored rows through Store and only then open
 * the bill by id, so the form reads the edited rows. The type passed to d.bill picks the
 * registration kind a test needs, and null leaves the type for the form to set. The day helper
 * gives midnight dates relative to today, so date limits shown by a dialog compare exactly with
 * stored dates.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** R1 the registration bill: licence-checked employee pick, entries from the employee's positions. */
public class AppRemRegBillTest {
    /**
     * Runs before each test, so every test starts from Driver.reset and seeds its own fixture.
     * Store counts asserted later, such as the single registration at the end of
     * saveAndPresubmitRefuseIncompleteOrLeftPersons, assume that no rows remain from earlier
     * tests.
     */
    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    /**
     * A new form starts with one appointment row and refuses the employee pick with the licence
     * message, leaving the field empty. On a stored bill, setting the type to 0 does three things:
     * it shows the seeded org-process activity as a tip, copies the employee's position into the
     * current-post rows and copies the cadre category into the removal row.
     */
    @Test
    public void employeePickIsRefusedAndTypeFillsEntriesBehindTheCheck() {
        AppRemRegData d = AppRemRegData.cadre();
        FormView view = Driver.open("soecadm_appremreg");
        assertEquals(1, view.getModel().getEntryEntity("aentryentity").size());
        assertFalse(view.isVisible("initiatelab"));
        Driver.pickF7(view, "employee", -1, d.employee);
        assertNull(view.getModel().getValue("employee"));
        // On failure the assertion prints every message the view received, so a refusal for a
        // different reason shows up in the report.
        assertTrue(Driver.lastMessage(view).contains("没有可用的许可"), Driver.messages(view).toString());

        // An org-process record ties the employee to a recommendation bill numbered TJ-1. The tip
        // checked below joins its activity and bill number with a full-width colon.
        AppRemRegData.seed("soecadm_orgprocess", "employee", d.employee, "billentity", "soecadm_demrecpre", "billid", 5L,
            "billnumber", "TJ-1", "activity", "民主推荐");
        // d.bill(null) stores a bill with no registration type, so setting the type to 0 below is
        // a real change for the form to react to.
        FormView bill = Driver.openBill("soecadm_appremreg", d.bill(null));
        Driver.setValue(bill, "appremtype", "0");
        kd.bos.entity.Tips tips = (kd.bos.entity.Tips) ((kd.bos.form.control.Control) bill.getControl("employee")).getState().get("tips");
        assertEquals("民主推荐：TJ-1", tips.getContent().getLocaleValue());
        // The current-post rows come from the employee's primary position relation seeded by
        // cadre, which holds the position named 处长.
        DynamicObjectCollection current = bill.getModel().getEntryEntity("ientryentity");
        assertEquals(1, current.size());
        assertEquals("处长", current.get(0).getDynamicObject("iposition").getString("name"));
        // The removal row's category is the one seeded in soecadm_appremrel for this employee and
        // relation.
        DynamicObject removal = bill.getModel().getEntryEntity("rentryentity").get(0);
        assertEquals("处级", removal.getDynamicObject("rcadrecategory").getString("name"));
        // With type 0, the current-post rows show the position column and hide the
        // standard-position column, and the removal section is shown.
        assertTrue(bill.isVisible("iposition"));
        assertFalse(bill.isVisible("istposition"));
        assertTrue(bill.isVisible("prodismissalflex"));
    }

    /**
     * Changing the removal flag on the second row clears the appointment type of that row only,
     * even while the first row is the current one.
     */
    @Test
    public void removalFlagClearsTypeAndReasonOfItsOwnRow() {
        AppRemRegData d = AppRemRegData.cadre();
        long id = d.bill("0");
        // The type record carries appremtype 2 and is enabled, and both removal rows stored below
        // use it.
        long type = AppRemRegData.seed("soecadm_appointtype", "name", "免职", "appremtype", "2", "enable", "1");
        DynamicObject reg = Store.load("soecadm_appremreg", id);
        DynamicObjectCollection removals = reg.getDynamicObjectCollection("rentryentity");
        removals.get(0).set("rappointtype", type);
        // A second removal row on newPosition with the same type; this is the row whose flag
        // changes below.
        DynamicObject second = removals.addNew();
        second.set("rposition", d.newPosition);
        second.set("isremjob", "1");
        second.set("rappointtype", type);
        Store.save(reg);
        FormView bill = Driver.openBill("soecadm_appremreg", id);
        // Row 0 is made current so the test shows the handler works on the changed row, index 1,
        // and not on the focused row. If it used the current row, row 0 would lose its type and
        // the first assertion would fail.
        bill.getModel().setEntryCurrentRowIndex("rentryentity", 0);
        bill.getModel().setValue("isremjob", "0", 1);
        assertEquals(type, ((DynamicObject) bill.getModel().getValue("rappointtype", 0)).getLong("id"));
        assertNull(bill.getModel().getValue("rappointtype", 1));
    }

    /**
     * Presubmit saves the bill and shows the flow dialog. Confirming the dialog needs the submit
     * permission; once it is granted, the bill moves to status B and affair records are made.
     */
    @Test
    public void presubmitSavesThenFlowConfirmSubmitsAndMakesAffairs() {
        AppRemRegData d = AppRemRegData.cadre();
        long id = d.bill("0");
        FormView bill = Driver.openBill("soecadm_appremreg", id);
        // presubmit is expected to save: the bill reloaded below already carries the derived
        // names, the authorising org and the resulting posts.
        Driver.operate(bill, "presubmit");
        FormView flow = Driver.lastShown(bill);
        assertEquals("soecadm_showflow", flow.getFormId(), Driver.messages(bill).toString());
        DynamicObject saved = Store.load("soecadm_appremreg", id);
        // Each name joins the org name and the position name. 办公室 plus 局长 gives 办公室局长 for the
        // appointment, and 办公室 plus 处长 gives 办公室处长 for the removal.
        assertEquals("办公室局长", saved.getString("apositionname"));
        assertEquals("办公室处长", saved.getString("rpositionname"));
        // The authorising org is the department used in the bill's rows.
        assertEquals(d.dept, saved.getDynamicObjectCollection("authorityentry").get(0).getLong("authorg.id"));
        // The bill removes 处长 and appoints 局长, and exactly one resulting post is expected.
        assertEquals(1, saved.getDynamicObjectCollection("centryentity").size());

        assertEquals(20, Store.loadAll("soecadm_activitygroupins").get(0).getDynamicObjectCollection("entryentity").size());
        // The first confirm runs without the submit permission and must leave the flow open with
        // the error. The grant below is what lets the second confirm through.
        Driver.click(flow, "btnok");
        assertEquals("error: 无任免登记的“提交”权限，请联系管理员。", Driver.lastMessage(flow));
        PermissionServiceHelper.grant(RequestContext.get().getCurrUserId(), "soecadm_appremreg", "804f6478000000ac");
        Driver.click(flow, "btnok");
        assertTrue(flow.isClosed());
        saved = Store.load("soecadm_appremreg", id);
        assertEquals("B", saved.getString("billstatus"));
        assertEquals("B", saved.getString("appremstatus"));
        // Two affair records are expected for a bill with one removal row and one appointment row,
        // each with notice status 1.
        List<DynamicObject> affairs = Store.loadAll("soecadm_appremaffairs");
        assertEquals(2, affairs.size());
        assertTrue(affairs.stream().allMatch(a -> "1".equals(a.getString("noticestatus"))));
    }

    /**
     * Confirming a transfer fills the dialog with the person and the new post. It limits the real
     * move date to a window between the removal's and the appointment's effective dates, then
     * stores move status B, the org and the date.
     */
    @Test
    public void confirmTransferKeepsTheNewPostAndMoveDate() {
        AppRemRegData d = AppRemRegData.cadre();
        long id = d.bill("0");
        DynamicObject reg = Store.load("soecadm_appremreg", id);
        // movestatus A with appremstatus B is the state the list check below treats as waiting for
        // transfer. The appointment row takes effect ten days from today.
        reg.set("movestatus", "A");
        reg.set("appremstatus", "B");
        reg.getDynamicObjectCollection("aentryentity").get(0).set("aacteffdate", day(10));
        Store.save(reg);
        // the removal from the full-time main post is finished today, the held post filled in
        FormView coll = Driver.openBill("soecadm_appremcoll", AppRemRegData.seed("soecadm_appremcoll", "appremreg", id,
            "isfulltimeexempt", true, "type", "2", "ismainpost", "1", "status", "0", "fullname", "张三"));
        Driver.setValue(coll, "effectdate", day(0));
        Driver.setValue(coll, "tdepartment", d.dept);
        Driver.setValue(coll, "tpostpattern", "1");
        Driver.setValue(coll, "tposition", d.position);
        Driver.operate(coll, "finish");
        // the removal takes effect two days after the collection finished
        reg = Store.load("soecadm_appremreg", id);
        reg.getDynamicObjectCollection("rentryentity").get(0).set("racteffdate", day(2));
        Store.save(reg);
        // A second bill keeps the default move status, so the list must refuse it with the
        // waiting-for-transfer check before the real bill is opened.
        long waiting = d.bill("0");
        kd.bos.mvc.list.ListView list = Driver.openList("soecadm_appremreg");
        Driver.select(list, waiting);
        Driver.operate(list, "confirmtran");
        assertEquals("error: 仅待调动的单据允许确认调动。", Driver.lastMessage(list));
        FormView bill = Driver.openBill("soecadm_appremreg", id);
        Driver.operate(bill, "confirmtran");
        FormView confirm = Driver.lastShown(bill);
        assertEquals("张三", confirm.getModel().getValue("name"));
        assertEquals(d.newPosition, ((DynamicObject) confirm.getModel().getValue("pposition")).getLong("id"));
        // The earliest move date is the day after the removal's effective date: day(2) plus one
        // gives day(3).
        assertEquals(day(3), ((kd.bos.form.control.Control) confirm.getControl("realmovedate")).getState().get("minDate"));
        // day(12) lies after the appointment's effective date, day(10), so it is refused.
        Driver.setValue(confirm, "realmovedate", day(12));
        Driver.click(confirm, "btnok");
        assertTrue(Driver.lastMessage(confirm).contains("实际调动日期应早于任职实际生效日期"));
        // day(0) falls before the minimum of day(3). The error quotes day(0) in yyyy-MM-dd form,
        // which is also the effect date set on the collection.
        Driver.setValue(confirm, "realmovedate", day(0));
        Driver.click(confirm, "btnok");
        assertEquals("error: 实际调动日期应晚于" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(day(0)) + "。",
            Driver.lastMessage(confirm));
        // day(3) lies inside both limits, so the confirmation succeeds and the success message
        // goes to the bill, not the dialog.
        Driver.setValue(confirm, "realmovedate", day(3));
        Driver.click(confirm, "btnok");
        assertEquals("success: 确认调动成功。", Driver.lastMessage(bill));
        DynamicObject saved = Store.load("soecadm_appremreg", id);
        assertEquals("B", saved.getString("movestatus"));
        assertEquals(d.dept, saved.getLong("porg.id"));
        assertEquals(day(3), saved.getDate("realmovedate"));
    }

    /**
     * With the appointment row's org and position cleared, the dialog opens with no org and still
     * lets the standard-position picker open.
     */
    @Test
    public void confirmTransferWithoutOrganizationStillOpensTheStandardPositionPicker() {
        AppRemRegData d = AppRemRegData.cadre();
        long id = d.bill("0");
        DynamicObject reg = Store.load("soecadm_appremreg", id);
        reg.set("movestatus", "A");
        reg.set("appremstatus", "B");
        reg.getDynamicObjectCollection("aentryentity").get(0).set("aorg", null);
        reg.getDynamicObjectCollection("aentryentity").get(0).set("aposition", null);
        Store.save(reg);
        FormView bill = Driver.openBill("soecadm_appremreg", id);
        Driver.operate(bill, "confirmtran");
        FormView confirm = Driver.lastShown(bill);
        assertNull(confirm.getModel().getValue("porg"));
        assertTrue(Driver.pickF7(confirm, "pstposition", -1));
    }

    /**
     * The org is first cleared, then set to a department within the fixture's company. Picking a
     * different company by hand afterwards still clears the org.
     */
    @Test
    public void aCompanyPickedByHandAfterTheOrgWasClearedOrChangedWithinTheCompanyClearsTheOrg() {
        AppRemRegData d = AppRemRegData.cadre();
        long id = d.bill("0");
        DynamicObject reg = Store.load("soecadm_appremreg", id);
        reg.getDynamicObjectCollection("aentryentity").get(0).set("aposition", null);
        Store.save(reg);
        FormView bill = Driver.openBill("soecadm_appremreg", id);
        // The org is cleared first and then set to a new department whose company and parent are
        // the fixture's company, so the org change stays within that company.
        Driver.setValue(bill, "aorg", null, 0);
        Driver.setValue(bill, "aorg", AppRemRegData.seed("haos_adminorghr", "name", "财务部", "boid", 5L,
            "company", d.company, "parentorg", d.company), 0);
        // The new company has its own boid and no parent, so it differs from the org's company.
        Driver.setValue(bill, "acompany", AppRemRegData.seed("haos_adminorghr", "name", "分公司", "boid", 6L), 0);
        assertNull(bill.getModel().getValue("aorg", 0));
    }

    /**
     * Returns today at local midnight shifted by fromToday days, so day(3) is midnight three days
     * ahead and matches dates stored without a time part. Calendar.add on DATE rolls over month
     * and year ends, so day(10) near a month's end lands in the next month.
     */
    static java.util.Date day(int fromToday) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        c.add(java.util.Calendar.DATE, fromToday);
        return c.getTime();
    }

    /**
     * Picking an appointment motion sets the type to 1, copies its candidate selection method,
     * locks the motion position and fills the appointment row from the motion's single position.
     * Picking a removal motion then sets type 2, clears that position and locks both the type and
     * the person source.
     */
    @Test
    public void motionBringsItsOnlyPositionIntoTheAppointment() {
        AppRemRegData d = AppRemRegData.cadre();
        // Only a value to compare: the motion stores it as its candidate selection method, and the
        // form must copy it unchanged.
        long way = 1020L;
        long motion = AppRemRegData.seed("soecadm_motionpre", "billno", "DY-1", "motiontype", "1", "motcandselmet", way);
        // This record gives the motion exactly one position, newPosition, which fills the
        // appointment row.
        AppRemRegData.seed("soecadm_motmeetpjf7", "motionpreid", motion, "motiontypemode", "1", "mposition", d.newPosition);
        long removal = AppRemRegData.seed("soecadm_motionpre", "billno", "DY-2", "motiontype", "2");
        FormView view = Driver.open("soecadm_appremreg");
        assertTrue(Driver.pickF7(view, "motionpre", -1, motion));
        assertEquals("1", view.getModel().getValue("appremtype"));
        assertEquals(way, ((DynamicObject) view.getModel().getValue("motcandselmet")).getLong("id"));
        assertFalse(view.isEnabled("motpreposition"));
        // After the pick, the type combo is expected to offer two items.
        assertEquals(2, ((java.util.List<?>) ((kd.bos.form.control.Control) view.getControl("appremtype")).getState()
            .get("comboItems")).size());
        DynamicObject row = view.getModel().getEntryEntity("aentryentity").get(0);
        assertEquals("局长", row.getDynamicObject("aposition").getString("name"));
        // The org and company follow the position's adminorg and that department's company, as
        // seeded by cadre.
        assertEquals("办公室", row.getDynamicObject("aorg").getString("name"));
        assertEquals("集团", row.getDynamicObject("acompany").getString("name"));

        Driver.pickF7(view, "motionpre", -1, removal);
        assertEquals("2", view.getModel().getValue("appremtype"));
        assertNull(view.getModel().getValue("motpreposition"));
        assertFalse(view.isEnabled("appremtype") || view.isEnabled("persource"));
    }

    /**
     * A supplementary record with empty appointment and removal sections picks a current post from
     * a list and fills an appointment row from it. It refuses presubmit until an appointment is
     * ticked, then submits one changed post.
     */
    @Test
    public void supplementaryRecordChecksAppointmentRowsAndSubmitsTheChangedPosts() {
        AppRemRegData d = AppRemRegData.cadre();
        long id = d.bill(null);
        DynamicObject reg = Store.load("soecadm_appremreg", id);
        reg.set("isaddrecord", true);
        // Both sections are emptied, so the only rows present are those the supplementary form
        // creates.
        reg.getDynamicObjectCollection("aentryentity").clear();
        reg.getDynamicObjectCollection("rentryentity").clear();
        Store.save(reg);
        FormView sup = Driver.openBill("soecadm_appremreg_sup", id);
        Driver.click(sup, "inewentry");
        kd.bos.mvc.list.ListView positions = (kd.bos.mvc.list.ListView) Driver.lastShown(sup);
        // Selecting the relation in the shown list and confirming copies its id into the
        // current-post row.
        Driver.select(positions, d.rel);
        Driver.click(positions, "btnok");
        assertEquals(d.rel, sup.getModel().getEntryEntity("ientryentity").get(0).getLong("iempposorgrelid"));
        Driver.setValue(sup, "appremtype", "1");
        assertEquals(1, sup.getModel().getEntryEntity("ientryentity").size());
        // Post pattern 1 fills the first appointment row from the current post: its position, its
        // cadre category, and the appointment type seeded by d.bill with appremtype 1.
        Driver.setValue(sup, "apostpattern", "1");
        DynamicObject row = sup.getModel().getEntryEntity("aentryentity").get(0);
        assertEquals("处长", row.getDynamicObject("aposition").getString("name"));
        assertEquals("处级", row.getDynamicObject("acadrecategory").getString("name"));
        assertEquals("提任", row.getDynamicObject("aappointtype").getString("name"));
        Driver.operate(sup, "presubmit");
        // No appointment row is ticked yet, so presubmit is refused.
        assertEquals("error: 请至少选择一个拟任职信息。", Driver.lastMessage(sup));
        // Ticking row 0 leaves the current-post section empty.
        Driver.setValue(sup, "isappjob", "1", 0);
        assertEquals(0, sup.getModel().getEntryEntity("ientryentity").size());
        Driver.operate(sup, "presubmit");
        // presubmit stores affair type 0 for this record.
        assertEquals("0", Store.load("soecadm_appremreg", id).getString("affairstype"));
        Driver.operate(sup, "submit");
        DynamicObject saved = Store.load("soecadm_appremreg", id);
        assertEquals(1, saved.getDynamicObjectCollection("centryentity").size());
        // The changed post is d.position, the post the appointment row was filled from.
        assertEquals(d.position, saved.getDynamicObjectCollection("centryentity").get(0).getLong("cposition.id"));
        assertEquals("success: 提交成功。", Driver.lastMessage(Driver.lastShown(sup)));
    }

    /**
     * Presubmit needs at least one removal row ticked, only one main appointment is allowed and
     * one appointment row must stay. A left employee cannot be saved, and an outsider needs a
     * phone number.
     */
    @Test
    public void saveAndPresubmitRefuseIncompleteOrLeftPersons() {
        AppRemRegData d = AppRemRegData.cadre();
        long id = d.bill("0");
        FormView bill = Driver.openBill("soecadm_appremreg", id);
        // The only removal row is unticked, so presubmit stops with a tip and shows no flow.
        Driver.setValue(bill, "isremjob", "0", 0);
        Driver.operate(bill, "presubmit");
        assertEquals("tip: 请至少选择一个拟免职信息。", Driver.lastMessage(bill));
        assertTrue(bill.getShownForms().isEmpty());

        // A new row 1 also flagged main is refused and reset to null, keeping row 0 as the only
        // main post.
        Driver.setValue(bill, "isamainpost", "1", 0);
        Driver.operate(bill, "newentry");
        Driver.setValue(bill, "isamainpost", "1", 1);
        assertEquals("error: 仅可指定一个主任职。", Driver.lastMessage(bill));
        assertNull(bill.getModel().getValue("isamainpost", 1));
        // Deleting both rows is refused; deleting row 1 alone leaves one row.
        Driver.selectEntryRows(bill, "aentryentity", 0, 1);
        Driver.operate(bill, "deleteentry");
        assertEquals("tip: 请至少保留一行数据。", Driver.lastMessage(bill));
        Driver.selectEntryRows(bill, "aentryentity", 1);
        Driver.operate(bill, "deleteentry");
        assertEquals(1, bill.getModel().getEntryEntity("aentryentity").size());

        DynamicObject emp = Store.load("hrpi_employee", d.employee);
        // businessstatus 0 marks the employee as left for the save check; cadre seeded it as 1.
        emp.set("businessstatus", "0");
        Store.save(emp);
        Driver.operate(bill, "save");
        assertEquals("error: 该人员已离职,无法提交任免登记。", Driver.lastMessage(bill));

        // An outsider registration with a name but no phone is refused on save. The count of one
        // stored registration shows nothing was added beside the bill from d.bill.
        FormView outer = Driver.open("soecadm_appremreg");
        Driver.setValue(outer, "persource", "1");
        Driver.setValue(outer, "outpername", "李四");
        Driver.operate(outer, "save");
        assertEquals("tip: 请按要求填写\"手机号\"。", Driver.lastMessage(outer));
        assertTrue(Store.loadAll("soecadm_appremreg").size() == 1);
    }

    /**
     * An outsider's save creates the appointment person from the form's name, gender, education
     * and attachment. The record opened from the flow dialog shows these values, and the submitted
     * bill's title carries the name.
     */
    @Test
    public void outsiderSaveMakesTheAppointmentPersonWhoseRecordHeadShows() {
        AppRemRegData d = AppRemRegData.cadre();
        long sex = AppRemRegData.seed("hbss_sex", "name", "女");
        FormView outer = Driver.open("soecadm_appremreg");
        Driver.setValue(outer, "persource", "1");
        Driver.setValue(outer, "outpername", "李四");
        // This save runs before the phone number is set; the test then goes on filling the same
        // form.
        Driver.operate(outer, "save");
        Driver.setValue(outer, "telephone", "13900000001");
        Driver.pickF7(outer, "gender", -1, sex);
        Driver.pickF7(outer, "higedu", -1, AppRemRegData.seed("hbss_diploma", "name", "硕士"));
        Driver.setValue(outer, "appremmethod", "1");
        Driver.setValue(outer, "acompany", d.company, 0);
        Driver.setValue(outer, "aorg", d.dept, 0);
        Driver.setValue(outer, "aappointtype", AppRemRegData.seed("soecadm_appointtype", "name", "新任"), 0);
        // The file uploaded here is later expected on the person entity's panel as well, not only
        // on the registration.
        java.util.Map<String, Object> file = AppRemRegData.values("uid", "u1", "name", "简历.pdf", "url",
            "/tempfile/download?id=u1");
        ((kd.bos.form.control.AttachmentPanel) outer.getControl("attachmentpanelap")).upload(file);
        Driver.operate(outer, "presubmit");
        FormView flow = Driver.lastShown(outer);
        assertEquals("soecadm_showflow", flow.getFormId(), Driver.messages(outer).toString());
        // presubmit stored the bill, so the linked person can be read from Store by the form's
        // primary key; type 1 marks an outside person.
        DynamicObject person = Store.load("soecadm_appremreg", outer.getModel().getPKValue()).getDynamicObject("appremper");
        assertEquals("李四", person.getString("name"));
        assertEquals("1", person.getString("type"));
        assertEquals(1, kd.bos.servicehelper.AttachmentServiceHelper.getAttachments("soecs_appremperson",
            person.getPkValue(), "attachmentpanelap").size());

        // Opening the record from the flow needs this permission on the record entity.
        kd.bos.servicehelper.permission.PermissionServiceHelper.grant(kd.bos.context.RequestContext.get().getCurrUserId(),
            "soecadm_appremrec", "4715a0df000000ac");
        Driver.click(flow, "edit_rec");
        FormView rec = Driver.lastShown(flow);
        assertEquals("李四", rec.getModel().getValue("fullname"));
        assertEquals("女", ((DynamicObject) rec.getModel().getValue("gender")).getString("name"));
        assertEquals("硕士", ((DynamicObject) rec.getModel().getValue("education")).getString("name"));
        // The preview is expected to produce exactly one download.
        Driver.click(rec, "previewvectorap");
        assertEquals(1, rec.getDownloads().size());

        // After submit, the title is 任免登记单- followed by the person's name and the current-info
        // area is hidden. A freshly opened bill shows the same title.
        Driver.operate(outer, "submit");
        assertEquals("任免登记单-李四", outer.getTitle());
        assertFalse(outer.isVisible("currentinfoflex"));
        assertEquals("任免登记单-李四", Driver.openBill("soecadm_appremreg", outer.getModel().getPKValue()).getTitle());
    }

    /**
     * For an appointment-only bill with a main current post, presubmit lists that post as no
     * longer main, followed by the new post as main.
     */
    @Test
    public void presubmitRebuildsThePostsAfterAppointment() {
        AppRemRegData d = AppRemRegData.cadre();
        // Type 1. The current-post row added below is flagged main, so presubmit has to take the
        // main flag away from it.
        long id = d.bill("1");
        DynamicObject reg = Store.load("soecadm_appremreg", id);
        DynamicObject current = reg.getDynamicObjectCollection("ientryentity").addNew();
        current.set("icompany", d.company);
        current.set("iorg", d.dept);
        current.set("iposition", d.position);
        current.set("ipostpattern", "1");
        current.set("isimainpost", "1");
        Store.save(reg);
        FormView bill = Driver.openBill("soecadm_appremreg", id);
        Driver.operate(bill, "presubmit");
        DynamicObjectCollection posts = bill.getModel().getEntryEntity("centryentity");
        assertEquals(2, posts.size());
        assertEquals("0", posts.get(0).getString("iscmainpost"));
        // The second resulting post is the appointed newPosition, which takes the main flag.
        assertEquals(d.newPosition, posts.get(1).getLong("cposition.id"));
        assertEquals("1", posts.get(1).getString("iscmainpost"));
        // The resulting posts show the position column and hide the job column.
        assertTrue(bill.isVisible("cposition") && !bill.isVisible("cjob"));
    }

    /**
     * The current main post is kept and another post is removed. The new appointment still becomes
     * main and the kept post loses the flag in the resulting posts, while the removal row's own
     * main flag stays 1.
     */
    @Test
    public void newMainPostTakesTheMainFlagFromAKeptPostAlsoWhenRemoving() {
        AppRemRegData d = AppRemRegData.cadre();
        long id = d.bill("0");
        DynamicObject reg = Store.load("soecadm_appremreg", id);
        DynamicObjectCollection removals = reg.getDynamicObjectCollection("rentryentity");
        // Row 0 on d.position is unticked, so it stays among the resulting posts.
        removals.get(0).set("isremjob", "0");
        // The added row removes newPosition and is not a main post.
        DynamicObject removed = removals.addNew();
        removed.set("rcompany", d.company);
        removed.set("rorg", d.dept);
        removed.set("rposition", d.newPosition);
        removed.set("isremjob", "1");
        removed.set("isrmainpost", "0");
        Store.save(reg);
        FormView bill = Driver.openBill("soecadm_appremreg", id);
        Driver.operate(bill, "presubmit");
        DynamicObjectCollection posts = bill.getModel().getEntryEntity("centryentity");
        assertEquals(2, posts.size());
        // The first resulting post is the kept d.position, with its main flag turned to 0.
        assertEquals(d.position, posts.get(0).getLong("cposition.id"));
        assertEquals("0", posts.get(0).getString("iscmainpost"));
        assertEquals("1", posts.get(1).getString("iscmainpost"));
        assertEquals("1", bill.getModel().getEntryEntity("rentryentity").get(0).getString("isrmainpost"));
    }

    /**
     * Here two appointment rows are flagged main. Three posts result, and the kept removal row's
     * main flag is left at 1 in the bill.
     */
    @Test
    public void twoNewMainPostsLeaveTheKeptPostsMainFlagInTheBill() {
        AppRemRegData d = AppRemRegData.cadre();
        long id = d.bill("0");
        DynamicObject reg = Store.load("soecadm_appremreg", id);
        reg.getDynamicObjectCollection("rentryentity").get(0).set("isremjob", "0");
        // The second main row has a company and an org but no position.
        DynamicObject secondMain = reg.getDynamicObjectCollection("aentryentity").addNew();
        secondMain.set("acompany", d.company);
        secondMain.set("aorg", d.dept);
        secondMain.set("isamainpost", "1");
        Store.save(reg);
        FormView bill = Driver.openBill("soecadm_appremreg", id);
        Driver.operate(bill, "presubmit");
        assertEquals(3, bill.getModel().getEntryEntity("centryentity").size());
        assertEquals("1", bill.getModel().getEntryEntity("rentryentity").get(0).getString("isrmainpost"));
    }
}
