/*
 * Drives the dispatch-batch screens through Driver and Store and checks the messages, form state
 * and stored records that follow. Waiting-dispatch records are seeded, then either picked from the
 * soecadm_waitdisp list into a new soecadm_dispbatchnooa bill or added to a batch stored directly
 * through Store. seed turns alternating key/value arguments into a map for Driver.seed. waitDisp
 * puts a fixed set of row defaults in front of the caller's overrides, while storedBatch and
 * mainInfo build saved batches with their appointment rows. setUp resets Driver and the request
 * context, then creates the shared user, organisation, department, position and two appointees, so
 * every test starts from the same records.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class DispTest {
    /**
     * Primary keys of the records created in setUp; tests read them, so they hold useful values
     * only after setUp has run.
     */
    long org;
    long dept;
    long pos;
    long zhang;
    long li;
    long me;

    /**
     * Pairs the varargs as key then value, so kv needs an even length and a String in every even
     * slot; an odd length makes kv[i + 1] throw ArrayIndexOutOfBoundsException. A repeated key
     * keeps its last value. The primary key is cast to Long, so any other key type throws
     * ClassCastException.
     */
    static long seed(String entity, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return (Long) Driver.seed(entity, m).getPkValue();
    }

    /**
     * Seeds an active waiting row (activitystatus "0") for the given appointee under the fixture
     * org and department. kv is appended after the defaults, so seed puts its keys later and they
     * win. For example, "isacrpersonnel", "1" replaces the default "0".
     */
    long waitDisp(long person, String aPosition, Object... kv) {
        // The 14 extra slots equal base's seven key/value pairs; with four kv entries the array
        // has 18 slots, all filled by the two copies.
        Object[] all = new Object[kv.length + 14];
        Object[] base = {"org", org, "appremper", person, "activitystatus", "0", "isacrpersonnel", "0",
            "apositionname", aPosition, "adminorg", dept, "appremmethod", "0"};
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(kv, 0, all, base.length, kv.length);
        return seed("soecadm_waitdisp", java.util.Arrays.copyOf(all, base.length + kv.length));
    }

    @BeforeEach
    void setUp() {
        // Reset comes before any seeding so records, shown forms and messages from an earlier test
        // are gone.
        Driver.reset();
        RequestContext.set(null);
        me = seed("bos_user", "number", "U7", "name", "me");
        // Runs the tests as the seeded user me, which ownership and data-rule checks later depend
        // on.
        RequestContext.get().setCurrUserId(me);
        org = seed("bos_org", "number", "O1", "name", "集团");
        dept = seed("haos_adminorghr", "number", "D1", "name", "组织部");
        pos = seed("hbpm_positionhr", "number", "P1", "name", "处长", "adminorg", dept);
        // The inner seed runs first, and its hrpi_person key becomes the appointee's person field.
        zhang = seed("soecs_appremperson", "name", "张三", "type", "0", "person", seed("hrpi_person", "name", "张三", "number", "E001"));
        li = seed("soecs_appremperson", "name", "李四", "type", "0", "person", seed("hrpi_person", "name", "李四", "number", "E002"));
    }

    /**
     * Takes one batch from the list to a saved bill. A mixed-organisation selection is refused,
     * then two rows of the fixture org open a new bill. A template is picked under a department
     * data rule, the dispatch file is generated and previewed, and saving is checked against the
     * batch, the waiting rows and the attachments.
     */
    @Test
    void waitingPersonsMakeANewBatchThatSavesItsDispatchFile() {
        long w1 = waitDisp(zhang, "组织部处长", "postpattern", "1", "position", pos);
        long w2 = waitDisp(li, "");
        long other = seed("bos_org", "number", "O2", "name", "分公司");
        // w3 is seeded directly so it can carry the other organisation; selecting it with w1 gives
        // the same-organisation tip instead of opening a bill.
        long w3 = seed("soecadm_waitdisp", "org", other, "appremper", li, "activitystatus", "0");
        ListView list = Driver.openList("soecadm_waitdisp");
        Driver.select(list, w1, w3);
        Driver.operate(list, "applydispbatch");
        assertEquals("tip: 仅相同“人事管理组织”的待发文人员允许拟稿发文。", Driver.lastMessage(list));

        // w2 has an empty position name and no position, so its line in the generated text is the
        // name followed by a single space.
        Driver.select(list, w1, w2);
        Driver.operate(list, "applydispbatch");
        FormView bill = Driver.lastShown(list);
        assertEquals("soecadm_dispbatchnooa", bill.getEntityId());
        assertEquals("新增拟稿发文申请单", bill.getTitle());
        assertEquals(2, bill.getModel().getEntryRowCount("dispbatchapprem"));
        assertEquals(w1, bill.getModel().getValue("waitdisp", 0));
        assertEquals("处长", ((DynamicObject) bill.getModel().getValue("position", 0)).getString("name"));
        // The generate button is hidden while no template is chosen and becomes visible once one
        // is picked and the file generated.
        assertFalse(bill.isVisible("createdispfile"));

        long tpl = seed("soebs_tempmanage", "number", "T1", "name", "任免通知", "content", "关于${dispbatchtitle}的通知");
        seed("soebs_wordfiletmp", "name", "任免通知", "tempmanage", tpl, "bizscenario", "issuedocument",
            "mapfields", "发文标题,落款日期");
        long otherTpl = seed("soebs_tempmanage", "number", "T2", "name", "分公司通知", "adminorg",
            seed("haos_adminorghr", "number", "D9", "name", "分公司"));
        // The data rule admits only dept, so the F7 pick refuses otherTpl, which is tied to
        // department D9, and accepts tpl, which has no department.
        PermissionServiceHelper.setDataRule(me, "haos_adminorghr", new QFilter("id", "=", dept));
        Driver.setValue(bill, "dispbatchtitle", "干部");
        assertFalse(Driver.pickF7(bill, "dispbattemplate", -1, otherTpl));
        assertTrue(Driver.pickF7(bill, "dispbattemplate", -1, tpl));
        // The title changes after the template pick, and the text uses the later value 干部任职, so
        // ${dispbatchtitle} is filled when the file is generated.
        Driver.setValue(bill, "dispbatchtitle", "干部任职");
        Driver.click(bill, "createdispfile");
        assertEquals("关于干部任职的通知\n张三 处长\n李四 ", bill.getModel().getValue("disptxt_tag"));
        assertTrue(bill.isVisible("createdispfile"));
        FormView preview = Driver.lastShown(bill);
        assertEquals("soebs_tempreview", preview.getEntityId());
        assertEquals("关于干部任职的通知\n张三 处长\n李四 ", ((RichTextEditor) preview.getControl("emailrichtext")).getText());

        // Saving is expected to store dispbillstatus A, the fixture org and the generated text,
        // and the person names. It links w1 to the new batch and moves w2 to activitystatus "1".
        Driver.operate(bill, "save");
        Object id = bill.getModel().getPKValue();
        DynamicObject stored = Store.load("soecadm_dispbatch", id);
        assertEquals("A", stored.getString("dispbillstatus"));
        assertEquals(org, stored.getLong("org_id"));
        assertEquals("关于干部任职的通知\n张三 处长\n李四 ", stored.getString("disptxt_tag"));
        assertTrue(stored.getString("personnames").contains("张三"));
        assertEquals(id, Store.load("soecadm_waitdisp", w1).get("dispbatchid"));
        assertEquals("1", Store.load("soecadm_waitdisp", w2).getString("activitystatus"));
        // Two files are expected: one named from the title plus a dash, and one ending in .docx.
        // The form stays in EDIT after the save.
        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments("soecadm_dispbatchnooa", id,
            "attachmentpanelapn");
        assertEquals(2, files.size());
        assertTrue(files.get(0).get("name").toString().startsWith("干部任职-"));
        assertTrue(files.get(1).get("name").toString().endsWith(".docx"));
        assertEquals(OperationStatus.EDIT, bill.getFormShowParameter().getStatus());
    }

    /** A stored batch of the given status with one appointment row of Zhang, and its template. */
    Object storedBatch(String dispBillStatus, String billStatus, Object... kv) {
        DynamicObject bat = Store.newObject("soecadm_dispbatch");
        // Every call seeds another template numbered T1, so two calls in one test leave two
        // templates with the same number.
        long tpl = seed("soebs_tempmanage", "number", "T1", "name", "任免通知", "content", "${dispbatchtitle}");
        // kv is applied after these fields, so a caller can override any of them; billno ends in
        // 0007, which the submit test expects in the PDF name.
        Object[] base = {"org", org, "dispbillstatus", dispBillStatus, "billstatus", billStatus, "dispbattemplate", tpl,
            "dispbatchtitle", "任职通知", "disptxt_tag", "任职通知", "billno", "DISPBATCH-0007"};
        for (int i = 0; i < base.length; i += 2) {
            bat.set((String) base[i], base[i + 1]);
        }
        for (int i = 0; i < kv.length; i += 2) {
            bat.set((String) kv[i], kv[i + 1]);
        }
        DynamicObject row = bat.getDynamicObjectCollection("dispbatchapprem").addNew();
        row.set("appremper", zhang);
        row.set("apositionname", "处长");
        // The single row links to a freshly seeded waiting record for zhang.
        row.set("waitdisp", waitDisp(zhang, "处长"));
        row.set("adminorg", dept);
        row.set("isacrpersonnel", "0");
        return Store.save(bat);
    }

    /**
     * The stored draft shows its preview on opening. A date change makes submit ask for
     * confirmation, and answering No leaves billstatus A. Submitting again and answering Yes
     * stores B in both status fields, switches to VIEW and leaves one PDF whose name ends in
     * -0007.
     */
    @Test
    void changedContentAsksBeforeSubmitAndSubmittingShowsTheBatchReadOnly() {
        Object id = storedBatch("A", "A");
        FormView bill = Driver.openBill("soecadm_dispbatchnooa", id);
        assertTrue(bill.isVisible("bar_del"));
        assertEquals("任职通知", ((RichTextEditor) Driver.lastShown(bill).getControl("emailrichtext")).getText());

        Driver.setValue(bill, "dispbatchdate", new Date());
        // Setting the header date copies it into the planned effective date of row 0.
        assertEquals(bill.getModel().getValue("dispbatchdate"), bill.getModel().getValue("planeffectdate", 0));
        Driver.operate(bill, "submit");
        assertTrue(Driver.lastMessage(bill).startsWith("confirm: 检测到基本信息/任免信息发生变化"));
        assertEquals("A", Store.load("soecadm_dispbatch", id).getString("billstatus"));
        Driver.answer(bill, MessageBoxResult.No);
        Driver.operate(bill, "submit");
        assertEquals("A", Store.load("soecadm_dispbatch", id).getString("billstatus"));

        Driver.answer(bill, MessageBoxResult.Yes);
        DynamicObject stored = Store.load("soecadm_dispbatch", id);
        assertEquals("B", stored.getString("billstatus"));
        assertEquals("B", stored.getString("dispbillstatus"));
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertEquals(1, AttachmentServiceHelper.getAttachments("soecadm_dispbatchnooa", id, "attachmentpanelapn").size());
        assertTrue(AttachmentServiceHelper.getAttachments("soecadm_dispbatchnooa", id, "attachmentpanelapn").get(0)
            .get("name").toString().endsWith("-0007.pdf"));
    }

    /**
     * DispData.saveBatch builds a bill from one waiting row with no template; submit still reaches
     * billstatus B and VIEW, and discard then stores dispbillstatus E.
     */
    @Test
    void aSubmittedBatchWithoutTemplateIsDiscardedOnItsReadOnlyPage() {
        FormView bill = DispData.saveBatch(waitDisp(zhang, "处长"));
        Driver.setValue(bill, "dispbatchtitle", "干部任职");
        Driver.operate(bill, "submit");
        Object id = bill.getModel().getPKValue();
        assertEquals("B", Store.load("soecadm_dispbatch", id).getString("billstatus"));
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertTrue(bill.isVisible("bar_discard"));
        Driver.operate(bill, "discard");
        assertEquals("E", Store.load("soecadm_dispbatch", id).getString("dispbillstatus"));
    }

    @Test
    void rowsArePickedFromWaitingPersonsAndTheirPostsMaintained() {
        Object id = storedBatch("A", "A");
        long w2 = waitDisp(li, "处长");
        // Only w2 appears in the picker; the waiting row with isacrpersonnel "1" does not, so the
        // picker offers one row.
        waitDisp(li, "科长", "isacrpersonnel", "1");
        FormView bill = Driver.openBill("soecadm_dispbatchnooa", id);
        Driver.operate(bill, "addperson");
        ListView picker = (ListView) Driver.lastShown(bill);
        assertEquals(1, picker.getRows().size());
        Driver.select(picker, w2);
        Driver.click(picker, "btnok");
        assertEquals(2, bill.getModel().getEntryRowCount("dispbatchapprem"));
        assertEquals(li, ((DynamicObject) bill.getModel().getValue("appremper", 1)).getPkValue());

        // With no row selected maininfo gives the choose-data tip; row 0 with an rpositionname is
        // refused because only rows marked for appointment may be maintained.
        Driver.operate(bill, "maininfo");
        assertEquals("tip: 请选择要执行的数据。", Driver.lastMessage(bill));
        bill.getModel().setValue("rpositionname", "科长", 0);
        Driver.selectEntryRows(bill, "dispbatchapprem", 0);
        Driver.operate(bill, "maininfo");
        assertEquals("tip: 请选择“拟任职”的待发文人员进行信息维护。", Driver.lastMessage(bill));
        Driver.selectEntryRows(bill, "dispbatchapprem", 0, 1);
        // Deleting every row is refused so at least one remains, and the count stays 2.
        Driver.operate(bill, "deleteentry");
        assertEquals("tip: 请至少保留一行数据。", Driver.lastMessage(bill));
        assertEquals(2, bill.getModel().getEntryRowCount("dispbatchapprem"));

        // Row 1 gets a registration of appremtype "1" with an appointment type; after that,
        // maintaining it opens the main-information page holding only that row.
        long reg = seed("soecadm_appremreg", "appremtype", "1", "appointtype",
            seed("soecadm_appointtype", "number", "AT1", "name", "任命"));
        bill.getModel().setValue("appremregid", reg, 1);
        Driver.selectEntryRows(bill, "dispbatchapprem", 1);
        Driver.operate(bill, "maininfo");
        assertEquals(2, bill.getModel().getEntryRowCount("dispbatchapprem"));
        FormView info = Driver.lastShown(bill);
        assertEquals("soecadm_dispmaininfoview", info.getEntityId());
        assertEquals(1, info.getModel().getEntryRowCount("dispbatchapprem"));
        long dept2 = seed("haos_adminorghr", "number", "D2", "name", "宣传部");
        long pos2 = seed("hbpm_positionhr", "number", "P2", "name", "副部长", "adminorg", dept2);
        Driver.selectEntryRows(info, "dispbatchapprem", 0);
        Driver.setValue(info, "postpattern", "1", 0);
        // Picking P2 fills its department D2. customsave writes back the department name joined to
        // the position name, 宣传部副部长, plus the position key.
        Driver.pickF7(info, "position", 0, pos2);
        assertEquals(dept2, ((DynamicObject) info.getModel().getValue("adminorg", 0)).getPkValue());
        Driver.operate(info, "customsave");
        assertEquals("宣传部副部长", bill.getModel().getValue("apositionname", 1));
        assertEquals(pos2, ((DynamicObject) bill.getModel().getValue("position", 1)).getPkValue());
    }

    /**
     * A batch may not mix cadre-authority values. The list's batch-number link behaves differently
     * depending on who modified the draft and which permission the user holds.
     */
    @Test
    void waitingRowsKeepOneCadreAuthorityAndLinkToTheirOwnBatch() {
        long w1 = waitDisp(zhang, "处长");
        long w2 = waitDisp(li, "处长", "isacrpersonnel", "1");
        ListView list = Driver.openList("soecadm_waitdisp");
        Driver.select(list, w1, w2);
        Driver.operate(list, "applydispbatch");
        assertEquals("tip: 仅相同干部管理权的单据允许拟稿发文。", Driver.lastMessage(list));
        // The mixed selection is refused and no form is opened.
        assertTrue(list.getShownForms().isEmpty());

        // The draft is made as another user before switching back to me, so the link refuses me
        // with the tip that drafts open only for their modifier.
        RequestContext.get().setCurrUserId(seed("bos_user", "number", "U8", "name", "other"));
        FormView draft = DispData.saveBatch(w1);
        RequestContext.get().setCurrUserId(me);
        list.hyperLinkClick("dispbatchnumber", w1);
        assertEquals("tip: 拟稿发文状态为暂存/待重新提交时，仅修改人是自己的单据允许查看、修改。", Driver.lastMessage(list));

        // After the draft is saved, the same link opens the bill in VIEW, titled with a fixed
        // prefix, a dash and the bill number.
        Driver.operate(draft, "save");
        list.hyperLinkClick("dispbatchnumber", w1);
        FormView bill = Driver.lastShown(list);
        assertEquals("拟稿发文申请单-" + draft.getModel().getValue("billno"), bill.getTitle());
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        // Granting QXX0003 on the bill form makes the next link open the bill in EDIT.
        PermissionServiceHelper.grant(me, "soecadm_dispbatchnooa", "QXX0003");
        bill.close();
        list.hyperLinkClick("dispbatchnumber", w1);
        assertEquals(OperationStatus.EDIT, Driver.lastShown(list).getFormShowParameter().getStatus());
    }

    /**
     * Two rows for different persons, with the same registration, full-time post type and method
     * "0", are maintained together. ismainpost is editable on row 0 and locked on row 1, so the
     * lock is decided per row.
     */
    @Test
    void eachMaintainedRowKeepsItsOwnMainPostLock() {
        Object id = storedBatch("A", "A");
        long w2 = waitDisp(li, "处长", "isacrpersonnel", "1");
        FormView bill = Driver.openBill("soecadm_dispbatchnooa", id);
        Driver.operate(bill, "addperson");
        Driver.select((ListView) Driver.lastShown(bill), w2);
        Driver.click(Driver.lastShown(bill), "btnok");
        long reg = seed("soecadm_appremreg", "appremtype", "1", "appointtype",
            seed("soecadm_appointtype", "number", "AT1", "name", "任命"));
        // The post type is seeded with the fixed key 1010 and number 1010_S instead of a generated
        // key.
        long fullTime = seed("hbss_postype", "id", 1010L, "number", "1010_S", "name", "专职");
        for (int row = 0; row < 2; row++) {
            Driver.setValue(bill, "appremregid", reg, row);
            Driver.setValue(bill, "postype", fullTime, row);
            Driver.setValue(bill, "appremmethod", "0", row);
        }
        Driver.selectEntryRows(bill, "dispbatchapprem", 0, 1);
        Driver.operate(bill, "maininfo");
        FormView info = Driver.lastShown(bill);
        assertTrue(info.isEnabled("ismainpost", 0));
        assertFalse(info.isEnabled("ismainpost", 1));
    }

    /** The main information page of a stored batch of the given appointment rows of Zhang, all selected. */
    FormView mainInfo(long reg, int rows) {
        DynamicObject bat = Store.newObject("soecadm_dispbatch");
        bat.set("org", org);
        bat.set("dispbillstatus", "A");
        bat.set("billstatus", "A");
        // Seeds the fixed-key post type on each call; each test calls mainInfo once.
        long fullTime = seed("hbss_postype", "id", 1010L, "number", "1010_S", "name", "专职");
        // Every row repeats zhang, reg and the post type, each with a waiting record of its own.
        for (int i = 0; i < rows; i++) {
            DynamicObject row = bat.getDynamicObjectCollection("dispbatchapprem").addNew();
            row.set("appremper", zhang);
            row.set("apositionname", "处长");
            row.set("waitdisp", waitDisp(zhang, "处长"));
            row.set("adminorg", dept);
            row.set("isacrpersonnel", "0");
            // reg is stored as given, even when no registration with that key exists.
            row.set("appremregid", reg);
            row.set("postype", fullTime);
            row.set("appremmethod", "0");
        }
        FormView bill = Driver.openBill("soecadm_dispbatchnooa", Store.save(bat));
        // All rows are selected on the bill before maininfo and again on the page it opens, so
        // callers get a page ready for row edits.
        Driver.selectEntryRows(bill, "dispbatchapprem", java.util.stream.IntStream.range(0, rows).toArray());
        Driver.operate(bill, "maininfo");
        FormView info = Driver.lastShown(bill);
        Driver.selectEntryRows(info, "dispbatchapprem", java.util.stream.IntStream.range(0, rows).toArray());
        return info;
    }

    /**
     * Seeds a registration of appremtype "1" with a new appointment type and returns the
     * registration's key.
     */
    long registration() {
        return seed("soecadm_appremreg", "appremtype", "1", "appointtype",
            seed("soecadm_appointtype", "number", "AT1", "name", "任命"));
    }

    /**
     * Key 1 names no seeded registration, yet the main-information page still opens with its one
     * row.
     */
    @Test
    void aRowWhoseRegistrationIsNotFoundStillOpensTheMainInformation() {
        FormView info = mainInfo(1L, 1);
        assertEquals("soecadm_dispmaininfoview", info.getEntityId());
        assertEquals(1, info.getModel().getEntryRowCount("dispbatchapprem"));
    }

    @Test
    void positionsPickedOnTheMainInformationKeepTheRowConsistent() {
        FormView info = mainInfo(registration(), 2);
        long group = seed("haos_adminorghr", "number", "C1", "name", "集团");
        long dept2 = seed("haos_adminorghr", "number", "D2", "name", "宣传部", "company", group);
        long pos2 = seed("hbpm_positionhr", "number", "P2", "name", "副部长", "adminorg", dept2);
        // Picking P2 on row 0 fills in its department D2.
        Driver.setValue(info, "position", pos2, 0);
        assertEquals(dept2, ((DynamicObject) info.getModel().getValue("adminorg", 0)).getPkValue());
        // the same person's position again: refused, and its department is not taken over
        Driver.setValue(info, "position", pos2, 1);
        assertEquals("error: 同一部门下存在相同的岗位，请重新选择。", Driver.lastMessage(info));
        assertNull(info.getModel().getValue("position", 1));
        assertNull(info.getModel().getValue("adminorg", 1));

        // another position of the row's department, then another department picked by hand
        Driver.setValue(info, "position", seed("hbpm_positionhr", "number", "P3", "name", "部长", "adminorg", dept2), 0);
        // Choosing D3 by hand after a position of D2 clears row 0's position, which belongs to the
        // other department.
        Driver.setValue(info, "adminorg", seed("haos_adminorghr", "number", "D3", "name", "统战部", "company", group), 0);
        assertNull(info.getModel().getValue("position", 0));
    }

    @Test
    void aCompanyPickedByHandOnTheMainInformationClearsTheDepartmentAndPosts() {
        FormView info = mainInfo(registration(), 1);
        long group = seed("haos_adminorghr", "number", "C1", "name", "集团");
        long other = seed("haos_adminorghr", "number", "C2", "name", "分公司");
        // With postpattern "1" and no department, a standard position is set and then cleared when
        // company C2 is picked by hand.
        Driver.setValue(info, "postpattern", "1", 0);
        Driver.setValue(info, "adminorg", null, 0);
        Driver.setValue(info, "stposition", seed("hbpm_stposition", "number", "S1", "name", "副部长"), 0);
        Driver.setValue(info, "company", other, 0);
        assertNull(info.getModel().getValue("stposition", 0));

        // Two departments of company C1 are set in turn, and picking C2 then clears the
        // department.
        Driver.setValue(info, "adminorg", seed("haos_adminorghr", "number", "D2", "name", "宣传部", "company", group), 0);
        Driver.setValue(info, "adminorg", seed("haos_adminorghr", "number", "D3", "name", "统战部", "company", group), 0);
        Driver.setValue(info, "company", other, 0);
        assertNull(info.getModel().getValue("adminorg", 0));
    }
}
