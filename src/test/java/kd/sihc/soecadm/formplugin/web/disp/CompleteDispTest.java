/*
 * Drives the complete-dispatch dialog through the test host. setUp seeds one person, a department,
 * a position under it, a post type and an appointment and a removal type. batch() stores a waiting
 * batch whose entry rows pair an appointment with a removal for each person. Each test opens that
 * batch from its bill or list, runs completedisp to get the dialog, then edits entry and suspended
 * rows and checks the dialog or the stored records. Every test starts from appointment day(10)
 * against removal day(1). The assertions show that a person keeps a suspended row while the
 * appointment takes effect after the removal.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class CompleteDispTest {
    /**
     * Ids of the records seeded in setUp, read by batch() and the assertions; pos belongs to dept
     * through its adminorg field.
     */
    long person;
    long dept;
    long pos;
    long fullTime;
    long appoint;
    long remove;
    long reg;

    static long seed(String entity, Object... kv) {
        // Delegates to DispTest.seed and returns the id it gives back.
        return DispTest.seed(entity, kv);
    }

    @BeforeEach
    void setUp() {
        // Reset the host before seeding so records and shown forms from an earlier test do not
        // carry into this one.
        Driver.reset();
        person = seed("soecs_appremperson", "name", "张三", "type", "0");
        dept = seed("haos_adminorghr", "number", "D1", "name", "组织部");
        pos = seed("hbpm_positionhr", "number", "P1", "name", "副部长", "adminorg", dept);
        // This post type is stored with an explicit id, unlike the other records, which take the
        // id seed hands out.
        fullTime = seed("hbss_postype", "id", 1010L, "number", "1010_S", "name", "专职");
        // The appointment and removal types differ in number and group; batch() puts appoint on
        // even entry rows and remove on odd ones.
        appoint = seed("soecadm_appointtype", "number", "RM", "name", "任命",
            "group", 1L);
        remove = seed("soecadm_appointtype", "number", "MZ", "name", "免职",
            "group", 2L);
        reg = seed("soecadm_appremreg", "appremtype", "1");
    }

    /**
     * A batch waiting for issue, drafted without a template: Zhang (and the others) appointed from the 10th and removed
     * from the old post on the 1st.
     */
    Object batch(Date appointDate, Date removeDate, long... others) {
        DynamicObject bat = Store.newObject("soecadm_dispbatch");
        // Both status fields are C, the state in which the bill offers completedisp, as the first
        // test asserts.
        bat.set("dispbillstatus", "C");
        bat.set("billstatus", "C");
        bat.set("dispbatchnumber", "FW-9");
        // Per-person row template: index 0 is the appointment (new post name, no old post) dated
        // appointDate, index 1 the removal (old post name only) dated removeDate.
        Object[][] rows = {{appoint, "处长", "", appointDate}, {remove, "", "科长", removeDate}};
        // Two entry rows per person. With one extra person, i runs 0..3: rows 0 and 1 are person's
        // appointment and removal, and rows 2 and 3 are others[0]'s. The index i / 2 - 1 maps i =
        // 2,3 to others[0] and i = 4,5 to others[1].
        for (int i = 0; i < 2 * (others.length + 1); i++) {
            Object[] r = rows[i % 2];
            long who = i < 2 ? person : others[i / 2 - 1];
            // Each row gets its own apprem record and a waitdisp record pointing at it, both under
            // registration reg, and the entry row links all three.
            long apprem = seed("soecadm_apprem", "appremper", who, "postype", fullTime, "ismainpost", "1",
                "appointtype", r[0], "affairstype", "1", "appremregid", reg);
            long wait = seed("soecadm_waitdisp", "appremper", who, "appremid", apprem, "appremregid", reg);
            DynamicObject row = bat.getDynamicObjectCollection("dispbatchapprem").addNew();
            row.set("appremper", who);
            row.set("apositionname", r[1]);
            row.set("rpositionname", r[2]);
            row.set("appremid", apprem);
            row.set("appremregid", reg);
            row.set("waitdisp", wait);
            row.set("planeffectdate", r[3]);
        }
        return Store.save(bat);
    }

    static Date day(int d) {
        // Uses the deprecated year-offset constructor with one fixed month, so day(1) < day(5) <
        // day(10) < day(20) and comparisons depend only on d.
        return new Date(126, 0, d);
    }

    @Test
    void completingABatchArrangesTheSuccessionOfTheReplacedPost() {
        Object id = batch(day(10), day(1));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("soecadm_dispbatchnooa");
        p.setPkId(id);
        p.setStatus(OperationStatus.VIEW);
        FormView bill = Driver.open(p);
        // Opened in VIEW, the waiting bill shows completedisp. The dialog copies the batch number
        // and both entry rows, and it has one suspended row for the single person, whose
        // appointment (day 10) comes after the removal (day 1).
        assertTrue(bill.isVisible("completedisp"));
        Driver.operate(bill, "completedisp");
        FormView dialog = Driver.lastShown(bill);
        assertEquals("soecadm_completedisp", dialog.getEntityId());
        assertEquals("FW-9", dialog.getModel().getValue("dispbatchnumber"));
        assertEquals(2, dialog.getModel().getEntryRowCount("dispbatchapprem"));
        assertEquals(1, dialog.getModel().getEntryRowCount("dispatchsuspend"));
        assertTrue(dialog.isVisible("dispatchsuspendflex"));

        // With no entry row selected, showTips returns null and only posts the select-data tip.
        // Once row 0 is selected and current, it opens a fill dialog whose OK writes the date onto
        // that row.
        AdvContainer tips = dialog.getControl("advconap");
        assertNull(tips.showTips());
        assertEquals("tip: 请选择要执行的数据。", Driver.lastMessage(dialog));
        Driver.selectEntryRows(dialog, "dispbatchapprem", 0);
        dialog.getModel().setEntryCurrentRowIndex("dispbatchapprem", 0);
        tips.showTips();
        FormView fillDialog = Driver.lastShown(dialog);
        Driver.setValue(fillDialog, "actuallyeffectdate", day(1));
        Driver.click(fillDialog, "btnok");
        // Moving the appointment to day 1, the removal date, drops the suspended row and hides its
        // panel; day 5 reopens the gap and the row comes back.
        assertEquals(day(1), dialog.getModel().getValue("actuallyeffectdate", 0));
        assertEquals(0, dialog.getModel().getEntryRowCount("dispatchsuspend"));
        assertFalse(dialog.isVisible("dispatchsuspendflex"));
        Driver.setValue(dialog, "actuallyeffectdate", day(5), 0);
        assertEquals(1, dialog.getModel().getEntryRowCount("dispatchsuspend"));

        // Post pattern 1 on the suspended row enables the position picker; picking pos fills the
        // department from the position's admin org.
        Driver.setValue(dialog, "postpattern", "1", 0);
        Driver.pickF7(dialog, "suspendedposition", 0, pos);
        assertEquals(dept, ((DynamicObject) dialog.getModel().getValue("suspendeddepartment", 0)).getPkValue());
        assertEquals(pos, ((DynamicObject) dialog.getModel().getValue("suspendedposition", 0)).getPkValue());
        Driver.setValue(dialog, "dispdate", day(20));
        // Completion closes the dialog and stores status D, the dispatch date, the edited
        // effective date and one suspension record. The bill then shows the suspension entry with
        // the picked position.
        Driver.operate(dialog, "completedisp");
        assertTrue(dialog.isClosed());

        DynamicObject stored = Store.load("soecadm_dispbatch", id);
        assertEquals("D", stored.getString("dispbillstatus"));
        assertEquals(day(20), stored.getDate("dispdate"));
        assertEquals(day(5), stored.getDynamicObjectCollection("dispbatchapprem").get(0).getDate("actuallyeffectdate"));
        assertEquals(1, Store.loadAll("soecadm_dispsuspend").size());
        assertTrue(bill.isVisible("advconap"));
        assertEquals(pos, bill.getModel().getEntryEntity("dispbatchsuspend").get(0).getLong("positionsu_id"));
    }

    @Test
    void completionIsRefusedWhenTheStoredBatchWasIssuedMeanwhile() {
        Object id = batch(day(10), day(1));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("soecadm_dispbatchnooa");
        p.setPkId(id);
        p.setStatus(OperationStatus.VIEW);
        FormView bill = Driver.open(p);
        // The stored status is changed behind the open bill. The refusal, with no dialog shown,
        // proves completedisp checks the stored record rather than the bill's loaded copy.
        DynamicObject stored = Store.load("soecadm_dispbatch", id);
        stored.set("dispbillstatus", "D");
        Store.save(stored);
        Driver.operate(bill, "completedisp");
        assertEquals("tip: 仅拟稿发文状态为待发文的单据允许完成发文。", Driver.lastMessage(bill));
        assertTrue(bill.getShownForms().isEmpty());
    }

    @Test
    void completingFromTheListArrangesTheSuccessionToo() {
        Object id = batch(day(10), day(1));
        ListView list = Driver.openList("soecadm_dispbatchnooa");
        Driver.select(list, id);
        Driver.operate(list, "completedisp");
        // Opening the dialog from the list leaves the stored status at C; only running
        // completedisp in the dialog moves it to D.
        assertEquals("C", Store.load("soecadm_dispbatch", id).getString("dispbillstatus"));
        FormView dialog = Driver.lastShown(list);
        assertEquals("soecadm_completedisp", dialog.getEntityId());
        assertEquals(1, dialog.getModel().getEntryRowCount("dispatchsuspend"));
        Driver.setValue(dialog, "dispdate", day(20));
        java.util.Map<String, Object> file = new java.util.HashMap<>();
        // The attachment is uploaded with a temporary download url, so the later check can prove
        // completion moved it onto the batch.
        file.put("uid", "u1");
        file.put("name", "批文.pdf");
        file.put("url", "/tempfile/download?id=u1");
        dialog.<AttachmentPanel>getControl("attachmentpanelap").upload(file);
        Driver.operate(dialog, "completedisp");
        DynamicObject stored = Store.load("soecadm_dispbatch", id);
        assertEquals("D", stored.getString("dispbillstatus"));
        assertEquals(day(20), stored.getDate("dispdate"));
        assertEquals(1, Store.loadAll("soecadm_dispsuspend").size());

        // the approval file is kept on the batch, out of the temporary store, and the list's attachment page shows it
        Driver.operate(list, "viewattachment");
        List<?> files = (List<?>) Driver.lastShown(list).<AttachmentPanel>getControl("attachmentpanelap").getState()
            .get("boundData");
        assertFalse(String.valueOf(files.get(0)).contains("tempfile"), String.valueOf(files));
    }

    @Test
    void aDateThatDropsASuspendedRowLeavesTheFocusedLastRowWorking() {
        // A second person adds entry rows 2 and 3 and a second suspended row, so the dialog starts
        // with two.
        Object id = batch(day(10), day(1), seed("soecs_appremperson", "name", "李四", "type", "0"));
        FormView bill = Driver.openBill("soecadm_dispbatchnooa", id);
        Driver.operate(bill, "completedisp");
        FormView dialog = Driver.lastShown(bill);
        assertEquals(2, dialog.getModel().getEntryRowCount("dispatchsuspend"));
        // Suspended row 1 is edited last and so stays focused. Closing Zhang's gap on row 0 drops
        // that row and leaves one, and completion must still go through.
        Driver.setValue(dialog, "postpattern", "1", 1);
        Driver.setValue(dialog, "actuallyeffectdate", day(1), 0);
        assertEquals(1, dialog.getModel().getEntryRowCount("dispatchsuspend"));
        Driver.setValue(dialog, "dispdate", day(20));
        Driver.operate(dialog, "completedisp");
        assertEquals("D", Store.load("soecadm_dispbatch", id).getString("dispbillstatus"));
    }

    @Test
    void datesThatDropSuspendedRowsDropTheirOwn() {
        Object id = batch(day(10), day(1), seed("soecs_appremperson", "name", "李四", "type", "0"),
            seed("soecs_appremperson", "name", "王五", "type", "0"));
        FormView bill = Driver.openBill("soecadm_dispbatchnooa", id);
        Driver.operate(bill, "completedisp");
        FormView dialog = Driver.lastShown(bill);
        // Rows 2 and 4 are the appointment rows of the second and third person (see batch()).
        // Giving them the removal date drops exactly their suspended rows, leaving Zhang's.
        Driver.setValue(dialog, "actuallyeffectdate", day(1), 2);
        Driver.setValue(dialog, "actuallyeffectdate", day(1), 4);
        assertEquals(1, dialog.getModel().getEntryRowCount("dispatchsuspend"));
        assertEquals("张三", dialog.getModel().getEntryEntity("dispatchsuspend").get(0).getString("apprempersu.name"));
    }

    /**
     * Opens the default waiting batch from its bill and returns the completion dialog, which has
     * one suspended row at index 0.
     */
    FormView completionDialog() {
        FormView bill = Driver.openBill("soecadm_dispbatchnooa", batch(day(10), day(1)));
        Driver.operate(bill, "completedisp");
        return Driver.lastShown(bill);
    }

    @Test
    void theStandardPositionPickerOpensOnASuspendedRowWithoutDepartment() {
        FormView dialog = completionDialog();
        // The row has no department yet, but picking a standard position must still succeed, so
        // pickF7 must return true.
        assertNull(dialog.getModel().getValue("suspendeddepartment", 0));
        assertTrue(Driver.pickF7(dialog, "suspendedstposition", 0, seed("hbpm_stposition", "number", "S1", "name", "副部长")));
    }

    @Test
    void aCompanyPickedAfterTheDepartmentWasClearedClearsTheRowsPosts() {
        FormView dialog = completionDialog();
        // The department's company is written back onto the row. After the department is cleared,
        // picking a different company must still clear the standard position.
        long group = seed("haos_adminorghr", "number", "C1", "name", "集团");
        Driver.setValue(dialog, "postpattern", "1", 0);
        Driver.setValue(dialog, "suspendeddepartment", seed("haos_adminorghr", "number", "D2", "name", "宣传部",
            "company", group), 0);
        assertEquals(group, ((DynamicObject) dialog.getModel().getValue("suspendedcompany", 0)).getPkValue());
        Driver.setValue(dialog, "suspendeddepartment", null, 0);
        Driver.setValue(dialog, "suspendedstposition", seed("hbpm_stposition", "number", "S1", "name", "副部长"), 0);
        Driver.setValue(dialog, "suspendedcompany", seed("haos_adminorghr", "number", "C2", "name", "分公司"), 0);
        assertNull(dialog.getModel().getValue("suspendedstposition", 0));
    }

    @Test
    void valuesPickedByHandAfterWriteBacksThatChangedNothingClearWhatNoLongerFits() {
        FormView dialog = completionDialog();
        long group = seed("haos_adminorghr", "number", "C1", "name", "集团");
        // D2 and D3 both belong to group, so the second pick writes back the same company. Picking
        // C2 by hand afterwards must still clear D3, which belongs elsewhere.
        Driver.setValue(dialog, "postpattern", "1", 0);
        Driver.setValue(dialog, "suspendeddepartment", seed("haos_adminorghr", "number", "D2", "name", "宣传部",
            "company", group), 0);
        Driver.setValue(dialog, "suspendeddepartment", seed("haos_adminorghr", "number", "D3", "name", "统战部",
            "company", group), 0);
        Driver.setValue(dialog, "suspendedcompany", seed("haos_adminorghr", "number", "C2", "name", "分公司"), 0);
        assertNull(dialog.getModel().getValue("suspendeddepartment", 0));

        // The same rule one level down: pos belongs to dept, so switching the department to D4
        // must clear the position.
        Driver.setValue(dialog, "suspendeddepartment", dept, 0);
        Driver.setValue(dialog, "suspendedposition", pos, 0);
        Driver.setValue(dialog, "suspendeddepartment", seed("haos_adminorghr", "number", "D4", "name", "统战部"), 0);
        assertNull(dialog.getModel().getValue("suspendedposition", 0));
    }
}
