/*
 * Exercises the integrity-conversation bill, its list, and the single and batch entry pages the
 * list's enter operation opens. Bills come from ActivityTestData.bill with an activity status and
 * a name. Completion writes status "2", and a bill seeded with "2" is left alone by batch entry.
 * Each test resets Driver, then checks the stored bill, the form status and any tip shown.
 */
package kd.sihc.soecadm.formplugin.web.intconvo;

import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.bill;
import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.employee;
import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** I1 the integrity conversation bill and list, I2 recording integrity conversations, one or a batch. */
public class IntConvoTest {

    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    @Test
    public void billCompletesAndOpensReadOnlyAfterwards() {
        DynamicObject convo = bill("soecadm_intconvo", "0", "张三", values());
        FormView view = Driver.openBill("soecadm_intconvo", convo.getPkValue());
        assertEquals("廉洁谈话-张三", view.getFormShowParameter().getCaption());
        Driver.setValue(view, "convoaddr", "二楼");
        // save_complete stores the edited address and status "2" and turns the open form to VIEW;
        // a fresh open is VIEW too.
        Driver.operate(view, "save_complete");
        DynamicObject stored = Store.load("soecadm_intconvo", convo.getPkValue());
        assertEquals("2", stored.getString("activitystatus"));
        assertEquals("二楼", stored.getString("convoaddr"));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals(OperationStatus.VIEW, Driver.openBill("soecadm_intconvo", convo.getPkValue()).getStatus());
    }

    @Test
    public void billRefusedOnCompletionStaysEditable() {
        // the bill's authorising org lies outside the user's data rule, so completing it is refused
        DynamicObject convo = bill("soecadm_intconvo", "0", "张三", values());
        convo.getDynamicObjectCollection("authentry").addNew().set("authorg",
            Driver.seed("bos_org", values("name", "一处")).getPkValue());
        Store.save(convo);
        PermissionServiceHelper.setDataRule(RequestContext.get().getCurrUserId(), "soecadm_intconvo",
            new QFilter("authentry.authorg", "=", 0L));
        FormView view = Driver.openBill("soecadm_intconvo", convo.getPkValue());
        Driver.operate(view, "save_complete");
        // The refused completion leaves status "0" and the form in EDIT.
        assertEquals("0", Store.load("soecadm_intconvo", convo.getPkValue()).getString("activitystatus"));
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
    }

    @Test
    public void oneConversationIsEnteredFromTheList() {
        long talker = employee("王五");
        // talker is passed as the conversation person, and completion writes that employee's name
        // into jconvoperson.
        DynamicObject convo = bill("soecadm_intconvo", "0", "张三", values("convoaddr", "二楼"), talker);
        ListView list = Driver.openList("soecadm_intconvo");
        Driver.select(list, convo.getPkValue());
        Driver.operate(list, "enter");
        // One selected row opens the single page, prefilled with the bill's address.
        FormView single = Driver.lastShown(list);
        assertEquals("soecadm_intconvosingle", single.getFormId());
        assertEquals("二楼", single.getModel().getValue("convoaddr"));
        Driver.setValue(single, "convosm", "谈话顺利");
        Driver.operate(single, "donothing_complete");
        DynamicObject stored = Store.load("soecadm_intconvo", convo.getPkValue());
        assertEquals("2", stored.getString("activitystatus"));
        assertEquals("谈话顺利", stored.getString("convosm"));
        assertEquals("王五", stored.getString("jconvoperson"));
    }

    @Test
    public void aBatchIsEnteredAndLeavesFinishedBillsAlone() {
        DynamicObject first = bill("soecadm_intconvo", "0", "甲", values());
        DynamicObject second = bill("soecadm_intconvo", "0", "乙", values());
        DynamicObject third = bill("soecadm_intconvo", "0", "丙", values());
        DynamicObject done = bill("soecadm_intconvo", "2", "丁", values("convosm", "旧"));
        ListView list = Driver.openList("soecadm_intconvo");
        // done already has status "2", so only first and second reach the batch page, giving two
        // rows.
        Driver.select(list, first.getPkValue(), second.getPkValue(), done.getPkValue());
        Driver.operate(list, "enter");
        FormView batch = Driver.lastShown(list);
        assertEquals("soecadm_intconvobatch", batch.getFormId());
        assertEquals("乙", batch.getModel().getValue("fullname", 0));
        assertEquals(2, batch.getModel().getEntryRowCount("entryentity"));

        // Deleting every row is refused so one remains.
        Driver.selectEntryRows(batch, "entryentity", 0, 1);
        Driver.itemClick(batch, "intconvotoolbar", "btn_del");
        assertEquals("tip: 请至少保留一行数据。", Driver.lastMessage(batch));
        Driver.itemClick(batch, "intconvotoolbar", "btn_add");
        // The picker offers only third: first and second are already in the batch and done is
        // finished.
        ListView picker = (ListView) Driver.lastShown(batch);
        List<Object> offered = new ArrayList<>();
        picker.getRows().forEach(row -> offered.add(row.getPkValue()));
        assertEquals(1, offered.size());
        Driver.select(picker, third.getPkValue());
        Driver.click(picker, "btnok");
        assertEquals(3, batch.getModel().getEntryRowCount("entryentity"));

        // a file added on a row's attachment page reaches that row's bill when the batch is saved
        int rowOfFirst = "甲".equals(batch.getModel().getValue("fullname", 0)) ? 0 : 1;
        ((kd.bos.form.control.EntryGrid) batch.getControl("entryentity")).cellClick("operationcolumnap", rowOfFirst);
        FormView attach = Driver.lastShown(batch);
        java.util.Map<String, Object> file = new java.util.HashMap<>();
        file.put("name", "谈话记录.pdf");
        file.put("uid", "u1");
        file.put("url", "/soecadm/files/talk.pdf");
        ((kd.bos.form.control.AttachmentPanel) attach.getControl("attachmentpanelap")).upload(file);
        Driver.operate(attach, "save");

        // the page's shared file reaches every bill, moved out of the temporary store, and stays beside the row's file
        java.util.Map<String, Object> shared = new java.util.HashMap<>();
        shared.put("name", "谈话通知.pdf");
        shared.put("uid", "u2");
        shared.put("url", "/tempfile/download?id=u2");
        ((kd.bos.form.control.AttachmentPanel) batch.getControl("attachmentpanelap")).upload(shared);
        Driver.setValue(batch, "convosm", "集体谈话");
        Driver.operate(batch, "donothing_save");
        // Each batch bill gets the shared summary; first holds its row file plus the shared file,
        // the others only the shared file, and done keeps its old summary.
        for (DynamicObject b : new DynamicObject[] {first, second, third}) {
            assertEquals("集体谈话", Store.load("soecadm_intconvo", b.getPkValue()).getString("convosm"));
            List<java.util.Map<String, Object>> files = kd.bos.servicehelper.AttachmentServiceHelper
                .getAttachments("soecadm_intconvo", b.getPkValue(), "attachmentpanel");
            java.util.Map<String, Object> kept = files.stream().filter(f -> "谈话通知.pdf".equals(f.get("name"))).findFirst().get();
            assertTrue(!String.valueOf(kept.get("url")).contains("tempfile"));
            assertEquals(b == first ? 2 : 1, files.size());
        }
        assertEquals("旧", Store.load("soecadm_intconvo", done.getPkValue()).getString("convosm"));
    }

    @Test
    public void listRefusesMoreThanTwoHundredRows() {
        List<Object> pks = new ArrayList<>();
        // 201 selected rows exceed the 200 limit, so enter shows the tip and opens nothing.
        for (int i = 0; i < 201; i++) {
            pks.add(bill("soecadm_intconvo", "0", "人" + i, values()).getPkValue());
        }
        ListView list = Driver.openList("soecadm_intconvo");
        Driver.select(list, pks.toArray());
        Driver.operate(list, "enter");
        assertEquals("tip: 最多可选择200条数据执行。", Driver.lastMessage(list));
        assertTrue(list.getShownForms().isEmpty());
    }
}
