/*
 * Drives the motion bill, its list, and the single and batch conclusion pages through the test
 * host. setUp resets the store and seeds three motions: `zhang`, pending with conclusion 1; `li`,
 * done with conclusion 1; and `wang`, pending with no conclusion. The tests check what the list
 * shows for pending and done motions, and how bills open and complete. They also check that
 * completion outside the user's data rule is refused, and that the single page persists fields and
 * attachments and rejects a missing conclusion. The batch page must apply header values to all its
 * motions and fill values only to the chosen rows.
 */
package kd.sihc.soecadm.formplugin.web.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.AttachmentServiceHelper;

class MotionTest {
    /**
     * Entity id shared by every seed, load and open call here.
     */
    static final String MOTION = "soecadm_motion";
    /**
     * Primary keys of the seeded motions, set anew by setUp before each test.
     */
    long zhang;
    long li;
    long wang;

    /**
     * Alternating key/value seeding; the key is cast to Long, so a key of another type fails with
     * ClassCastException.
     */
    static long seed(String entity, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return (Long) Driver.seed(entity, m).getPkValue();
    }

    @BeforeEach
    void setUp() {
        Driver.reset();
        // Status 0 is pending and 2 is done; the batch test relies on exactly two of these three
        // being pending.
        zhang = seed(MOTION, "billno", "M1", "fullname", "张三", "activitystatus", "0", "motionconclusion", "1");
        li = seed(MOTION, "billno", "M2", "fullname", "李四", "activitystatus", "2", "motionconclusion", "1");
        wang = seed(MOTION, "billno", "M3", "fullname", "王五", "activitystatus", "0");
    }

    @Test
    void listHidesPendingConclusionsAndDoneBillsOpenReadOnly() {
        ListView list = Driver.openList(MOTION);
        // Row 0 is a pending motion whose conclusion is blanked, while row 1 is a done motion that
        // shows its conclusion.
        List<Map<String, Object>> cells = list.getCells("fullname", "motionconclusion");
        assertEquals(3, cells.size());
        assertNull(cells.get(0).get("motionconclusion"));
        assertEquals("1", cells.get(1).get("motionconclusion"));

        // A done motion opens in VIEW, with a caption made of the prefix plus the full name.
        FormView done = Driver.openBill(MOTION, li);
        assertEquals(OperationStatus.VIEW, done.getFormShowParameter().getStatus());
        assertEquals("动议-李四", done.getFormShowParameter().getCaption());

        // A pending motion opens in EDIT; save_complete stores the opinion, sets status 2 and
        // switches the open page to VIEW.
        FormView pending = Driver.openBill(MOTION, zhang);
        assertEquals(OperationStatus.EDIT, pending.getFormShowParameter().getStatus());
        Driver.setValue(pending, "motionopinion", "同意");
        Driver.operate(pending, "save_complete");
        assertEquals("2", Store.load(MOTION, zhang).getString("activitystatus"));
        assertEquals("同意", Store.load(MOTION, zhang).getString("motionopinion"));
        assertEquals(OperationStatus.VIEW, pending.getFormShowParameter().getStatus());
    }

    @Test
    void motionRefusedOnCompletionStaysEditable() {
        // the motion's authorising org lies outside the user's data rule, so completing it is refused
        DynamicObject motion = Store.load(MOTION, zhang);
        motion.getDynamicObjectCollection("authentry").addNew().set("authorg", seed("bos_org", "name", "一处"));
        Store.save(motion);
        // The rule applies to the current user on this entity only, and it is set after the
        // authorising entry is stored and before the bill opens.
        PermissionServiceHelper.setDataRule(RequestContext.get().getCurrUserId(), MOTION,
            new QFilter("authentry.authorg", "=", 0L));
        FormView pending = Driver.openBill(MOTION, zhang);
        Driver.operate(pending, "save_complete");
        // Refusal leaves status 0 and keeps the page in EDIT.
        assertEquals("0", Store.load(MOTION, zhang).getString("activitystatus"));
        assertEquals(OperationStatus.EDIT, pending.getFormShowParameter().getStatus());
    }

    /**
     * Builds the map an attachment panel upload takes: uid, name, and a temporary url built from
     * the uid, so uid u1 gives /tempfile/download?id=u1.
     */
    static Map<String, Object> file(String uid, String name) {
        Map<String, Object> file = new HashMap<>();
        file.put("uid", uid);
        file.put("name", name);
        file.put("url", "/tempfile/download?id=" + uid);
        return file;
    }

    /**
     * Reads what the host stored for this motion and panel key rather than what the page shows, so
     * the assertions check persisted attachments.
     */
    static List<Map<String, Object>> files(long motion, String panel) {
        return AttachmentServiceHelper.getAttachments(MOTION, motion, panel);
    }

    @Test
    void enterConclusionForOneMotionOrABatch() {
        long person = seed("hrpi_person", "name", "参会人");
        Map<String, Object> file = file("u1", "推荐表.pdf");
        ListView list = Driver.openList(MOTION);
        Driver.select(list, zhang);
        // With one motion selected, enter opens the single-motion page.
        Driver.operate(list, "enter");
        FormView first = Driver.lastShown(list);
        assertEquals("soecadm_motionsingle", first.getEntityId());
        // The upload is saved on the first page, so the reopened page should show it as one bound
        // item.
        first.<AttachmentPanel>getControl("recommendattachmentpanel").upload(file);
        Driver.operate(first, "donothing_save");
        Driver.operate(list, "enter");
        FormView single = Driver.lastShown(list);
        AttachmentPanel panel = single.getControl("recommendattachmentpanel");
        assertEquals(1, ((List<?>) panel.getState().get("boundData")).size());
        // Removal through the panel deletes the stored attachment at once, before any save.
        panel.remove(files(zhang, "recommendattachmentpanel").get(0));
        assertTrue(files(zhang, "recommendattachmentpanel").isEmpty());
        // The page starts from the motion's stored conclusion.
        assertEquals("1", single.getModel().getValue("motionconclusion"));
        Driver.setValue(single, "motionopinion", "拟同意");
        Driver.pickF7(single, "participant", -1, person);
        single.<AttachmentPanel>getControl("meetingattachmentpanel").upload(file("u2", "会议纪要.pdf"));
        // A fresh recommendation upload; after the save it is expected to be the only stored one.
        panel.upload(file("u3", "推荐信.pdf"));
        Driver.operate(single, "donothing_save");
        DynamicObject stored = Store.load(MOTION, zhang);
        assertEquals("拟同意", stored.getString("motionopinion"));
        // Saving stores the opinion and participant but keeps status 0; only completing changes
        // the status.
        assertEquals("0", stored.getString("activitystatus"));
        assertEquals(1, stored.getDynamicObjectCollection("participant").size());
        assertEquals("推荐信.pdf", files(zhang, "recommendattachmentpanel").get(0).get("name"));
        // After the save, the meeting attachment's stored url is expected to no longer point at
        // temporary storage.
        assertFalse(String.valueOf(files(zhang, "meetingattachmentpanel").get(0).get("url")).contains("tempfile"));
        // completing without a conclusion is refused
        Driver.setValue(single, "motionconclusion", null);
        Driver.operate(single, "donothing_complete");
        assertEquals("error: 请填写“动议结论”。", Driver.lastMessage(single));
        assertEquals("0", Store.load(MOTION, zhang).getString("activitystatus"));

        // the batch page: the header reaches every motion, a fill reaches the chosen row's motion only
        Driver.select(list, zhang, li, wang);
        Driver.operate(list, "enter");
        FormView batch = Driver.lastShown(list);
        assertEquals("soecadm_motionbatch", batch.getEntityId());
        // All three motions are selected, but the page holds two rows, leaving out the done `li`.
        assertEquals(2, batch.getModel().getEntryRowCount("entryentity"));
        // The order of the two rows is not fixed, so `wang`'s row index is found by comparing row
        // 0's motion id.
        int rowOfWang = wang == batch.getModel().getEntryRowEntity("entryentity", 0).getLong("motion") ? 0 : 1;
        // Header values set here are expected on every motion in the batch.
        Driver.setValue(batch, "meetingtheme", "常委会");
        Driver.pickF7(batch, "participant", -1, person);
        batch.<AttachmentPanel>getControl("meetingattachmentpanel").upload(file("u4", "常委会纪要.pdf"));
        Driver.selectEntryRows(batch, "entryentity", rowOfWang);
        // showTips opens the fill form for the selected rows only, so its conclusion and reference
        // reach `wang` alone.
        batch.<AdvContainer>getControl("advconap").showTips();
        FormView fill = Driver.lastShown(batch);
        Driver.setValue(fill, "motionconclusion", "2");
        Driver.setValue(fill, "reference", "干部任用条例");
        Driver.click(fill, "btnok");
        Driver.operate(batch, "donothing_complete");
        for (long id : new long[] {zhang, wang}) {
            stored = Store.load(MOTION, id);
            assertEquals("2", stored.getString("activitystatus"));
            assertEquals("常委会", stored.getString("meetingtheme"));
            assertEquals(1, stored.getDynamicObjectCollection("participant").size());
            assertTrue(files(id, "meetingattachmentpanel").stream().anyMatch(f -> "常委会纪要.pdf".equals(f.get("name"))));
        }
        assertEquals("2", Store.load(MOTION, wang).getString("motionconclusion"));
        assertEquals("干部任用条例", Store.load(MOTION, wang).getString("reference"));
        // `zhang`, whose row got no fill, is expected to end with an empty conclusion.
        assertEquals("", Store.load(MOTION, zhang).getString("motionconclusion"));
        // The list keeps its three selected rows after the batch completes and has been refreshed
        // at least once.
        assertEquals(3, list.getSelectedRows().size());
        assertTrue(list.getRefreshCount() > 0);
    }

    @Test
    void batchKeepsOneRowAndAddsPendingMotionsFromPicker() {
        // A fourth pending motion, not on the batch page.
        long zhao = seed(MOTION, "billno", "M4", "fullname", "赵六", "activitystatus", "0");
        ListView list = Driver.openList(MOTION);
        Driver.select(list, zhang, wang);
        Driver.operate(list, "enter");
        FormView batch = Driver.lastShown(list);
        // Deleting every row is refused with a tip to keep at least one row.
        Driver.selectEntryRows(batch, "entryentity", 0, 1);
        Driver.itemClick(batch, "motiontoolbar", "btn_del");
        assertEquals("tip: 请至少保留一行数据。", Driver.lastMessage(batch));

        Driver.itemClick(batch, "motiontoolbar", "btn_add");
        ListView picker = (ListView) Driver.lastShown(batch);
        // The picker offers only `zhao`: `zhang` and `wang` are already on the page, and `li` is
        // done.
        assertEquals(1, picker.getRows().size());
        // The residue parameter is expected to be 198 while the page holds two rows.
        assertEquals(Integer.valueOf(198), picker.getFormShowParameter().getCustomParam("residue"));
        Driver.select(picker, zhao);
        Driver.click(picker, "btnok");
        assertEquals(3, batch.getModel().getEntryRowCount("entryentity"));
        assertEquals("赵六", batch.getModel().getValue("fullname", 2));

        // Deleting one of three rows is allowed and leaves two.
        Driver.selectEntryRows(batch, "entryentity", 0);
        Driver.itemClick(batch, "motiontoolbar", "btn_del");
        assertEquals(2, batch.getModel().getEntryRowCount("entryentity"));
    }
}
