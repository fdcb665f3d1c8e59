/*
 * These tests drive the democratic recommendation bill through the host Driver and the in-memory
 * Store. Each test seeds bills, opens the bill, the list or an entry form, sets values and runs
 * operations, then reloads the stored object to check what was kept. Driver.reset runs before
 * every test, so seeded bills, locks, shown pages and messages from one test are not seen by the
 * next. The cases cover: the modify lock of a bill opened from the record, ratio calculation, vote
 * counts capped by participants, confirming before a recommendation type is unchecked, recording
 * one or several bills from the list, and the 200-row limit.
 */
package kd.sihc.soecadm.formplugin.web.demrec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.MutexHelper;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** M1 the democratic recommendation bill and list, M2 recording recommendations on one bill or several. */
public class DemrecTest {
    /**
     * The prompt is matched by exact equality, including the "confirm: " prefix the Driver adds. A
     * change to its wording must be copied here, or the three talk-unchecking checks fail.
     */
    private static final String TALK_CONFIRM = "confirm: 取消勾选后，将同步清空谈话推荐信息，确定要取消吗？";

    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    /**
     * Defaults are put first and the key/value pairs after them, so a pair can override status,
     * name or number. Pairs are read two at a time: an odd count throws
     * ArrayIndexOutOfBoundsException at i + 1, and a key that is not a String throws
     * ClassCastException.
     */
    private static DynamicObject bill(String status, String name, Object... keyValues) {
        Map<String, Object> values = new HashMap<>();
        values.put("activitystatus", status);
        values.put("fullname", name);
        values.put("fullnumber", "NO-" + name);
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
        return Driver.seed("soecadm_demrec", values);
    }

    /**
     * The map has the shape an upload hands over. Its url points at a temporary download path
     * carrying the uid, which lets later checks see whether the stored attachment still points
     * there.
     */
    private static Map<String, Object> file(String uid, String name) {
        Map<String, Object> file = new HashMap<>();
        file.put("uid", uid);
        file.put("name", name);
        file.put("url", "/tempfile/download?id=" + uid);
        return file;
    }

    @Test
    public void finishedBillOpenedFromTheRecordKeepsItsModifyLock() {
        DynamicObject demrec = bill("2", "张三");
        String pk = demrec.getPkValue().toString();
        // The test takes the lock itself first, so the later require calls show whether opening
        // the bill holds or frees it.
        MutexHelper.require("soecadm_demrec", "modify", pk);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("soecadm_demrec");
        p.setPkId(demrec.getPkValue());
        p.setCustomParam("openfromrec", "soecadm_appremrec");
        // The openfromrec parameter makes the finished bill open in EDIT status instead of
        // read-only.
        assertEquals(OperationStatus.EDIT, Driver.open(p).getFormShowParameter().getStatus());
        // nobody else can take the bill while it is open for editing
        assertFalse(MutexHelper.require("soecadm_demrec", "modify", pk));
        // opened read-only, the lock is let go
        Driver.openBill("soecadm_demrec", demrec.getPkValue());
        // Release at the end so this test's lock is not left behind.
        assertTrue(MutexHelper.require("soecadm_demrec", "modify", pk));
        MutexHelper.release("soecadm_demrec", "modify", pk);
    }

    @Test
    public void billComputesRatiosAndCompletesReadOnly() {
        // With the meeting type checked, only the meeting fields are visible, as the next two
        // asserts show.
        DynamicObject demrec = bill("0", "张三", "demrectypemeet", true);
        FormView view = Driver.openBill("soecadm_demrec", demrec.getPkValue());
        assertEquals("民主推荐-张三", view.getFormShowParameter().getCaption());
        assertTrue(view.isVisible("meetfields"));
        assertFalse(view.isVisible("talkfields"));

        Driver.setValue(view, "meetingpernum", 9);
        Driver.setValue(view, "meetingrecnum", 7);
        // 7 votes of 9 participants is 0.777…, kept as 0.778. compareTo is used because
        // BigDecimal.equals would also compare the scale.
        assertEquals(0, new BigDecimal("0.778").compareTo((BigDecimal) view.getModel().getValue("meetingrecper")));
        Driver.setValue(view, "demrectypetalk", true);
        assertTrue(view.isVisible("talkfields"));
        Driver.setValue(view, "conclusion", "1");
        // Completing stores the edited values, sets status "2" and switches both this view and any
        // later opening to VIEW.
        Driver.operate(view, "complete");

        DynamicObject stored = Store.load("soecadm_demrec", demrec.getPkValue());
        assertEquals("2", stored.getString("activitystatus"));
        assertEquals(7, stored.getInt("meetingrecnum"));
        assertTrue(stored.getBoolean("demrectypetalk"));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals(OperationStatus.VIEW, Driver.openBill("soecadm_demrec", demrec.getPkValue()).getStatus());

        // This bill has a conclusion but is still at status "0". The list shows null for it but
        // "1" for the completed bill, so the list hides the conclusion of pending bills.
        bill("0", "李四", "conclusion", "1");
        ListView list = Driver.openList("soecadm_demrec");
        Map<String, Object> conclusions = new HashMap<>();
        list.getCells("fullname", "conclusion").forEach(row -> conclusions.put((String) row.get("fullname"), row.get("conclusion")));
        assertEquals("1", conclusions.get("张三"));
        assertNull(conclusions.get("李四"));
    }

    @Test
    public void countsAboveParticipantsAndUncheckingAreRuled() {
        DynamicObject demrec = bill("0", "张三", "demrectypemeet", true, "meetingtheme", "推荐会");
        FormView view = Driver.openBill("soecadm_demrec", demrec.getPkValue());
        Driver.setValue(view, "meetingpernum", 5);
        // 6 votes against 5 participants breaks the rule participants ≥ votes. The vote count is
        // reset to 0 and the ratio to ZERO.
        Driver.setValue(view, "meetingrecnum", 6);
        assertEquals("error: 参会人数需大于等于会议推荐得票数。", Driver.lastMessage(view));
        assertEquals(0, view.getModel().getValue("meetingrecnum"));
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("meetingrecper"));
        // 0 of 0 gives a zero ratio rather than a division error.
        Driver.setValue(view, "meetingpernum", 0);
        Driver.setValue(view, "meetingrecnum", 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("meetingrecper")));

        // Unchecking asks first. Cancel restores the checkbox and keeps the meeting theme; Yes
        // clears the meeting fields and hides their panel.
        Driver.setValue(view, "demrectypemeet", false);
        Driver.answer(view, MessageBoxResult.Cancel);
        assertEquals(true, view.getModel().getValue("demrectypemeet"));
        assertEquals("推荐会", view.getModel().getValue("meetingtheme"));
        Driver.setValue(view, "demrectypemeet", false);
        Driver.answer(view, MessageBoxResult.Yes);
        assertNull(view.getModel().getValue("meetingtheme"));
        assertFalse(view.isVisible("meetfields"));
        Driver.setValue(view, "demrectypetalk", true);
        Driver.setValue(view, "demrectypetalk", false);
        assertEquals(TALK_CONFIRM, Driver.lastMessage(view));
    }

    @Test
    public void oneBillIsRecordedFromTheList() {
        // Entering a single pending bill opens the single-bill form, prefilled from the bill, with
        // only the talk panel visible.
        DynamicObject demrec = bill("0", "张三", "demrectypetalk", true, "opinion", "同意");
        ListView list = Driver.openList("soecadm_demrec");
        Driver.select(list, demrec.getPkValue());
        Driver.operate(list, "enter");
        FormView single = Driver.lastShown(list);
        assertEquals("soecadm_demrec_single", single.getFormId());
        assertEquals("同意", single.getModel().getValue("opinion"));
        assertTrue(single.isVisible("talkinfoflexpanelap"));
        assertFalse(single.isVisible("meetinfoflexpanelap"));

        Driver.setValue(single, "demrectypetalk", false);
        assertEquals(TALK_CONFIRM, Driver.lastMessage(single));
        // Cancel keeps talk checked, so the talk counts below can still be entered.
        Driver.answer(single, MessageBoxResult.Cancel);
        Driver.setValue(single, "talkpernum", 4);
        Driver.setValue(single, "talkrecnum", 3);
        Driver.setValue(single, "conclusion", "1");
        ((AttachmentPanel) single.getControl("talkattachmentpanel")).upload(file("t1", "谈话.pdf"));
        // The completion stores the conclusion, status "2" and the ratio 3/4 = 0.75. It keeps the
        // upload under the bill's key and the panel's key, with a url no longer on the temporary
        // path.
        Driver.operate(single, "donothing_complete");

        DynamicObject stored = Store.load("soecadm_demrec", demrec.getPkValue());
        assertEquals("2", stored.getString("activitystatus"));
        assertEquals("1", stored.getString("conclusion"));
        assertEquals(0, new BigDecimal("0.75").compareTo(stored.getBigDecimal("talkrecper")));
        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments("soecadm_demrec", demrec.getPkValue(), "talkattachmentpanel");
        assertEquals(1, files.size());
        assertFalse(String.valueOf(files.get(0).get("url")).contains("tempfile"));

        // the completed bill is refused by name and opens no page
        Driver.select(list, demrec.getPkValue());
        Driver.operate(list, "enter");
        assertEquals("error: 张三：仅待处理的单据允许录入推荐情况。", Driver.lastMessage(list));
        // The last shown page is still the earlier single form, so the refused entry opened
        // nothing new.
        assertEquals(single, Driver.lastShown(list));
    }

    @Test
    public void moreThanTwoHundredBillsAreNotEntered() {
        // 201 pending bills is one over the limit of 200, so entry stops with a tip and shows no
        // page.
        Object[] pks = new Object[201];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = bill("0", "人" + i).getPkValue();
        }
        ListView list = Driver.openList("soecadm_demrec");
        Driver.select(list, pks);
        Driver.operate(list, "enter");
        assertEquals("tip: 最多可选择200条数据执行。", Driver.lastMessage(list));
        assertNull(Driver.lastShown(list));
    }

    @Test
    public void severalBillsAreRecordedTogether() {
        DynamicObject first = bill("0", "甲");
        DynamicObject second = bill("0", "乙");
        DynamicObject done = bill("2", "丙");
        ListView list = Driver.openList("soecadm_demrec");
        // The completed bill is left out of the selection, so the multi form gets one row per
        // pending bill: 2.
        Driver.select(list, first.getPkValue(), second.getPkValue(), done.getPkValue());
        Driver.operate(list, "enter");
        FormView multi = Driver.lastShown(list);
        assertEquals("soecadm_indemrec_mul", multi.getFormId());
        assertEquals(2, multi.getModel().getEntryRowCount("meetentryentity"));

        Driver.setValue(multi, "demrectypemeet", true);
        Driver.setValue(multi, "meetingtheme", "推荐大会");
        // Participants are one header value shared by all rows, while vote counts are per row. Row
        // 0 gets 3/10 = 0.3.
        Driver.setValue(multi, "meetingpernum", 10);
        Driver.setValue(multi, "meetingrecnum", 3, 0);
        Driver.setValue(multi, "meetingrecnum", 8, 1);
        assertEquals(0, new BigDecimal("0.3").compareTo((BigDecimal) multi.getModel().getValue("meetingrecper", 0)));
        AdvContainer tips = multi.getControl("advconap");
        // With no result row selected, showTips opens nothing and returns null, with a tip. After
        // row 1 is selected it opens a dialog whose conclusion is written back to row 1 on OK.
        assertNull(tips.showTips());
        assertEquals("tip: 请选择要执行的数据。", Driver.lastMessage(multi));
        Driver.selectEntryRows(multi, "resentryentity", 1);
        tips.showTips();
        FormView dialog = Driver.lastShown(multi);
        Driver.setValue(dialog, "conclusion", "1");
        Driver.click(dialog, "btnok");
        assertEquals("1", multi.getModel().getValue("conclusion", 1));
        ((AttachmentPanel) multi.getControl("meetingattachmentpanel")).upload(file("m1", "会议.pdf"));
        Driver.setValue(multi, "demrectypetalk", true);
        Driver.setValue(multi, "demrectypetalk", false);
        assertEquals(TALK_CONFIRM, Driver.lastMessage(multi));
        Driver.answer(multi, MessageBoxResult.Cancel);
        ((EntryGrid) multi.getControl("talkentryentity")).cellClick("operationcolumnap", 1);
        FormView attach = Driver.lastShown(multi);
        ((AttachmentPanel) attach.getControl("attachmentpanelap")).upload(file("t1", "谈话.pdf"));
        Driver.operate(attach, "save");
        // donothing_save stores without completing, so the bills keep status "0". The success
        // message is shown on the list, not on the multi form.
        Driver.operate(multi, "donothing_save");

        DynamicObject a = Store.load("soecadm_demrec", first.getPkValue());
        DynamicObject b = Store.load("soecadm_demrec", second.getPkValue());
        assertEquals("推荐大会", b.getString("meetingtheme"));
        assertEquals(3, a.getInt("meetingrecnum"));
        assertEquals(8, b.getInt("meetingrecnum"));
        assertEquals("1", b.getString("conclusion"));
        assertEquals("0", b.getString("activitystatus"));
        // The meeting attachment, uploaded once on the shared panel, is stored under the first
        // bill too.
        assertEquals(1, AttachmentServiceHelper.getAttachments("soecadm_demrec", first.getPkValue(), "meetingattachmentpanel").size());
        assertEquals("success: 暂存成功。", Driver.lastMessage(list));
        assertEquals("谈话.pdf", AttachmentServiceHelper.getAttachments("soecadm_demrec", second.getPkValue(), "talkattachmentpanel").get(0).get("name"));

        // a participant count below a row's votes is refused
        Driver.setValue(multi, "meetingpernum", 5);
        assertEquals("error: 乙：参会人数需大于等于会议推荐得票数。", Driver.lastMessage(multi));
        assertEquals(0, multi.getModel().getValue("meetingpernum"));
    }
}
