/*
 * Tests the announcement bill form, its list, and the single and multi-bill input pages opened
 * from the list. Bills come from ActivityTestData with a status, a full name and talkers; the
 * assertions treat status "0" as pending and "2" as finished. Each test resets the host, drives
 * the views through Driver and reloads rows through Store, so it checks both what the screen shows
 * and what was saved.
 */
package kd.sihc.soecadm.formplugin.web.announce;

import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.bill;
import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.employee;
import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** N1 the announcement bill and list, N2 recording announcements on one bill or several. */
public class AnnounceTest {

    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    @Test
    public void billShowsAnnouncerByTypeAndFinishesReadOnly() {
        long talker = employee("王五");
        // The announcer is an employee with announcer type "1", and the talker 王五 is an internal
        // conversation person on the bill.
        DynamicObject announce = bill("soecadm_announce", "0", "张三任职宣布", values("announcertype", "1",
            "innerannouncer", employee("赵六")), talker);
        FormView view = Driver.openBill("soecadm_announce", announce.getPkValue());
        // The caption joins a fixed prefix and the bill's full name with a hyphen, and a pending
        // bill opens for editing.
        assertEquals("宣布-张三任职宣布", view.getFormShowParameter().getCaption());
        assertEquals(OperationStatus.EDIT, view.getStatus());
        assertTrue(view.isVisible("innerannouncer"));
        assertFalse(view.isVisible("outerannouncer"));
        assertFalse(view.isVisible("outperflex"));

        // Type "2" swaps the visible announcer field and clears the inner announcer's value.
        Driver.setValue(view, "announcertype", "2");
        assertTrue(view.isVisible("outerannouncer"));
        assertFalse(view.isVisible("innerannouncer"));
        assertNull(view.getModel().getValue("innerannouncer"));
        // Finishing with neither announcer filled fails with the required-field error, and the
        // stored status stays "0".
        Driver.operate(view, "finishannounce");
        assertEquals("error: 请填写“宣布人员”。", Driver.lastMessage(view));
        assertEquals("0", Store.load("soecadm_announce", announce.getPkValue()).getString("activitystatus"));
        Driver.setValue(view, "outerannouncer", "钱七");
        Driver.operate(view, "finishannounce");

        // After finishing, the status is "2", the talker names are stored in jconvoperson, and
        // both this view and a fresh open are read-only.
        DynamicObject stored = Store.load("soecadm_announce", announce.getPkValue());
        assertEquals("2", stored.getString("activitystatus"));
        assertEquals("钱七", stored.getString("outerannouncer"));
        assertEquals("王五", stored.getString("jconvoperson"));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals(OperationStatus.VIEW, Driver.openBill("soecadm_announce", announce.getPkValue()).getStatus());
    }

    @Test
    public void listShowsAnnouncersAndRecordsOneBill() {
        long talker = employee("王五");
        DynamicObject inner = bill("soecadm_announce", "0", "甲", values("innerannouncer", employee("赵六")), talker);
        bill("soecadm_announce", "0", "乙", values("outerannouncer", "钱七"));
        ListView list = Driver.openList("soecadm_announce");
        List<String> announcers = new ArrayList<>();
        // The announcer column shows whichever of the inner or outer announcer each bill has.
        list.getCells("announcer").forEach(row -> announcers.add((String) row.get("announcer")));
        assertTrue(announcers.contains("赵六") && announcers.contains("钱七"), announcers.toString());

        Driver.select(list, inner.getPkValue());
        // One pending bill opens the single input page, whose first entry row already holds the
        // bill's talker.
        Driver.operate(list, "inputannounce");
        FormView single = Driver.lastShown(list);
        assertEquals("soecadm_inputanno_single", single.getFormId());
        assertEquals(talker, ((DynamicObject) single.getModel().getValue("inconvoperson", 0)).getPkValue());
        Driver.setValue(single, "announcesite", "三楼会议室");
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "u1");
        file.put("name", "纪要.pdf");
        // The upload starts from a tempfile url. After finishing, the stored attachment's url must
        // no longer contain tempfile.
        file.put("url", "/tempfile/download?id=1");
        ((AttachmentPanel) single.getControl("attachmentpanelap")).upload(file);
        Driver.operate(single, "finishannounce");

        assertTrue(single.isClosed());
        DynamicObject stored = Store.load("soecadm_announce", inner.getPkValue());
        assertEquals("2", stored.getString("activitystatus"));
        assertEquals("三楼会议室", stored.getString("announcesite"));
        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments("soecadm_announce",
            inner.getPkValue(), "attachmentpanel");
        assertEquals(1, files.size());
        assertFalse(String.valueOf(files.get(0).get("url")).contains("tempfile"));
        assertEquals("success: 完成宣布。", Driver.lastMessage(list));

        // the finished bill is refused by name and opens no page
        Driver.select(list, inner.getPkValue());
        Driver.operate(list, "inputannounce");
        assertEquals("error: 甲：仅待处理的单据允许录入宣布。", Driver.lastMessage(list));
        // lastShown still returns the earlier page, so the refused operation opened no new one.
        assertEquals(single, Driver.lastShown(list));
    }

    @Test
    public void onlyBillsThatPassTheCheckAreOpenedForInput() {
        DynamicObject finished = bill("soecadm_announce", "2", "甲", values());
        DynamicObject pending = bill("soecadm_announce", "0", "乙", values());
        ListView list = Driver.openList("soecadm_announce");
        Driver.select(list, finished.getPkValue(), pending.getPkValue());
        // Of one finished and one pending bill, only the pending bill passes the check. With one
        // bill left, the single page opens with that bill's id as its custom parameter.
        Driver.operate(list, "inputannounce");
        FormView single = Driver.lastShown(list);
        assertEquals("soecadm_inputanno_single", single.getFormId());
        assertEquals(pending.getPkValue(), single.getFormShowParameter().getCustomParam("id"));
    }

    @Test
    public void severalBillsAreRecordedTogether() {
        DynamicObject first = bill("soecadm_announce", "0", "甲", values());
        DynamicObject second = bill("soecadm_announce", "0", "乙", values());
        DynamicObject third = bill("soecadm_announce", "0", "丙", values());
        bill("soecadm_announce", "2", "丁", values());
        ListView list = Driver.openList("soecadm_announce");
        Driver.select(list, first.getPkValue(), second.getPkValue());
        Driver.operate(list, "inputannounce");
        FormView multi = Driver.lastShown(list);
        assertEquals("soecadm_inputanno_multi", multi.getFormId());
        // Two selected bills open the multi page, and row 0 holds 乙, the bill seeded later.
        assertEquals("乙", multi.getModel().getValue("fullname", 0));
        assertEquals(2, multi.getModel().getEntryRowCount("entryentity"));

        Driver.selectEntryRows(multi, "entryentity", 0, 1);
        // Deleting every row is refused with a tip, and both rows remain.
        Driver.operate(multi, "deleteentry");
        assertEquals("tip: 请至少保留一行数据。", Driver.lastMessage(multi));
        assertEquals(2, multi.getModel().getEntryRowCount("entryentity"));

        Driver.operate(multi, "newentry");
        ListView picker = (ListView) Driver.lastShown(multi);
        List<Object> offered = new ArrayList<>();
        // The picker offers only 丙. The two bills already in the entry and the finished 丁 are left
        // out.
        picker.getRows().forEach(row -> offered.add(row.getPkValue()));
        assertEquals(1, offered.size());
        assertEquals(third.getPkValue(), offered.get(0));
        Driver.select(picker, third.getPkValue());
        Driver.click(picker, "btnok");
        assertTrue(picker.isClosed());
        // Confirming the pick closes the picker and appends the bill as a third row.
        assertEquals(3, multi.getModel().getEntryRowCount("entryentity"));

        Driver.setValue(multi, "announcesite", "礼堂");
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "u2");
        file.put("name", "名单.pdf");
        // This time the url comes from the temp file cache, so the saved file's content can be
        // read back below.
        file.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("名单.pdf",
            new java.io.ByteArrayInputStream("名单".getBytes(java.nio.charset.StandardCharsets.UTF_8)), 60));
        ((AttachmentPanel) multi.getControl("attachmentpanelap")).upload(file);
        // Save writes the shared site and attachment to every row's bill but leaves each status at
        // "0". The list shows its success message once the dialog is closed.
        Driver.operate(multi, "save");
        Driver.closeDialog(multi, null);
        for (DynamicObject b : new DynamicObject[] {first, second, third}) {
            DynamicObject stored = Store.load("soecadm_announce", b.getPkValue());
            assertEquals("礼堂", stored.getString("announcesite"));
            assertEquals("0", stored.getString("activitystatus"));
            String url = (String) AttachmentServiceHelper.getAttachments("soecadm_announce", b.getPkValue(),
                "attachmentpanel").get(0).get("url");
            // Each bill's stored url is opened by the part after "path=", and its content must
            // read back as the uploaded text.
            assertEquals("名单", new java.util.Scanner(kd.bos.fileservice.FileServiceFactory.getAttachmentFileService()
                .getInputStream(url.split("path=")[1]), "UTF-8").next());
        }
        assertEquals("success: 保存成功。", Driver.lastMessage(list));
    }

    @Test
    public void pickerRefusesMoreThanTheLimit() {
        DynamicObject b = bill("soecadm_announce", "0", "甲", values());
        ListShowParameter p = kd.bos.form.ShowFormHelper.createShowListForm("soecadm_announcef7", true, 0, true);
        // With alreadySelectRow at 200, picking even one more bill is refused with the 200-row
        // tip.
        p.setCustomParam("alreadySelectRow", 200);
        ListView picker = (ListView) Driver.open(p);
        Driver.select(picker, b.getPkValue());
        Driver.click(picker, "btnok");
        assertEquals("tip: 最多可选择200条数据执行。", Driver.lastMessage(picker));
    }
}
