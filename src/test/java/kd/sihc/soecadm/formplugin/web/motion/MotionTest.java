package kd.sihc.soecadm.formplugin.web.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;

class MotionTest {
    static final String MOTION = "soecadm_motion";
    long zhang;
    long li;
    long wang;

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
        zhang = seed(MOTION, "billno", "M1", "fullname", "张三", "activitystatus", "0", "motionconclusion", "1");
        li = seed(MOTION, "billno", "M2", "fullname", "李四", "activitystatus", "2", "motionconclusion", "1");
        wang = seed(MOTION, "billno", "M3", "fullname", "王五", "activitystatus", "0");
    }

    @Test
    void listHidesPendingConclusionsAndDoneBillsOpenReadOnly() {
        ListView list = Driver.openList(MOTION);
        List<Map<String, Object>> cells = list.getCells("fullname", "motionconclusion");
        assertEquals(3, cells.size());
        assertNull(cells.get(0).get("motionconclusion"));
        assertEquals("1", cells.get(1).get("motionconclusion"));

        FormView done = Driver.openBill(MOTION, li);
        assertEquals(OperationStatus.VIEW, done.getFormShowParameter().getStatus());
        assertEquals("动议-李四", done.getFormShowParameter().getCaption());

        FormView pending = Driver.openBill(MOTION, zhang);
        assertEquals(OperationStatus.EDIT, pending.getFormShowParameter().getStatus());
        Driver.setValue(pending, "motionopinion", "同意");
        Driver.operate(pending, "save_complete");
        assertEquals("2", Store.load(MOTION, zhang).getString("activitystatus"));
        assertEquals("同意", Store.load(MOTION, zhang).getString("motionopinion"));
        assertEquals(OperationStatus.VIEW, pending.getFormShowParameter().getStatus());
    }

    @Test
    void enterConclusionForOneMotionOrABatch() {
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "u1");
        file.put("name", "推荐表.pdf");
        AttachmentServiceHelper.upload(MOTION, zhang, "recommendattachmentpanel", java.util.Collections.singletonList(file));
        ListView list = Driver.openList(MOTION);
        Driver.select(list, zhang);
        Driver.operate(list, "enter");
        FormView single = Driver.lastShown(list);
        assertEquals("soecadm_motionsingle", single.getEntityId());
        AttachmentPanel panel = single.getControl("recommendattachmentpanel");
        assertEquals(1, ((List<?>) panel.getState().get("boundData")).size());
        panel.remove(file);
        assertTrue(AttachmentServiceHelper.getAttachments(MOTION, zhang, "recommendattachmentpanel").isEmpty());
        assertEquals("1", single.getModel().getValue("motionconclusion"));
        Driver.setValue(single, "motionopinion", "拟同意");
        Driver.operate(single, "donothing_save");
        assertEquals("拟同意", Store.load(MOTION, zhang).getString("motionopinion"));
        assertEquals("0", Store.load(MOTION, zhang).getString("activitystatus"));

        Driver.select(list, zhang, li, wang);
        Driver.operate(list, "enter");
        FormView batch = Driver.lastShown(list);
        assertEquals("soecadm_motionbatch", batch.getEntityId());
        assertEquals(2, batch.getModel().getEntryRowCount("entryentity"));
        Driver.setValue(batch, "meetingtheme", "常委会");
        Driver.setValue(batch, "motionconclusion", "2");
        Driver.operate(batch, "donothing_complete");
        for (long id : new long[] {zhang, wang}) {
            assertEquals("2", Store.load(MOTION, id).getString("activitystatus"));
            assertEquals("常委会", Store.load(MOTION, id).getString("meetingtheme"));
        }
        assertEquals(3, list.getSelectedRows().size());
        assertTrue(list.getRefreshCount() > 0);
    }

    @Test
    void batchKeepsOneRowAndAddsPendingMotionsFromPicker() {
        long zhao = seed(MOTION, "billno", "M4", "fullname", "赵六", "activitystatus", "0");
        ListView list = Driver.openList(MOTION);
        Driver.select(list, zhang, wang);
        Driver.operate(list, "enter");
        FormView batch = Driver.lastShown(list);
        Driver.selectEntryRows(batch, "entryentity", 0, 1);
        Driver.itemClick(batch, "motiontoolbar", "btn_del");
        assertEquals("tip: 请至少保留一行数据。", Driver.lastMessage(batch));

        Driver.itemClick(batch, "motiontoolbar", "btn_add");
        ListView picker = (ListView) Driver.lastShown(batch);
        assertEquals(1, picker.getRows().size());
        assertEquals(Integer.valueOf(198), picker.getFormShowParameter().getCustomParam("residue"));
        Driver.select(picker, zhao);
        Driver.closeDialog(picker, picker.getSelectedRows());
        assertEquals(3, batch.getModel().getEntryRowCount("entryentity"));
        assertEquals("赵六", batch.getModel().getValue("fullname", 2));

        Driver.selectEntryRows(batch, "entryentity", 0);
        Driver.itemClick(batch, "motiontoolbar", "btn_del");
        assertEquals(2, batch.getModel().getEntryRowCount("entryentity"));
    }
}
