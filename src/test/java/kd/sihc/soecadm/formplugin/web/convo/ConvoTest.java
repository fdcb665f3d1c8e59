/*
 * Tests the appointment conversation bill and the dialogs that record conversations from the list.
 * Bills are seeded through ActivityTestData.bill with a status, a person name and field values.
 * The compl operation sets the status to "2" and switches the bill to view, but a bill outside the
 * user's data rule keeps its status and the user's edits. The list operation inpconvo accepts only
 * bills in status "0". It opens a single-bill dialog for one such bill and a multi-bill dialog for
 * more, and the dialogs write their fields and attachments back to the bills.
 */
package kd.sihc.soecadm.formplugin.web.convo;

import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.bill;
import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.employee;
import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** V1 the appointment conversation bill and list, V2 recording conversations on one bill or several. */
public class ConvoTest {

    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    @Test
    public void billCompletesAndOpensReadOnlyAfterwards() {
        DynamicObject convo = bill("soecadm_convo", "0", "张三", values("convoaddr", "二楼"));
        FormView view = Driver.openBill("soecadm_convo", convo.getPkValue());
        // The caption is the activity title and the person's name joined by "-".
        assertEquals("任职谈话-张三", view.getFormShowParameter().getCaption());
        assertEquals("任职谈话", ((kd.bos.form.control.Control) view.getControl("activitytitleap")).getState().get("text"));
        Driver.operate(view, "compl");
        // Completion is written straight to the store as status "2".
        assertEquals("2", Store.load("soecadm_convo", convo.getPkValue()).getString("activitystatus"));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals(OperationStatus.VIEW, Driver.openBill("soecadm_convo", convo.getPkValue()).getStatus());
    }

    @Test
    public void billWhoseCompletionIsRefusedStaysEditableWithTheUsersInput() {
        DynamicObject org = Driver.seed("bos_org", values("name", "一处"));
        DynamicObject convo = bill("soecadm_convo", "0", "张三", values("convoaddr", "二楼"));
        convo.getDynamicObjectCollection("authentry").addNew().set("authorg", org.getPkValue());
        Store.save(convo);
        kd.bos.context.RequestContext.get().setCurrUserId(11L);
        kd.bos.servicehelper.permission.PermissionServiceHelper.setDataRule(11L, "soecadm_convo",
            new kd.bos.orm.query.QFilter("authentry.authorg", "in", java.util.Collections.singletonList(0L)));
        FormView view = Driver.openBill("soecadm_convo", convo.getPkValue());
        Driver.setValue(view, "convoaddr", "三楼");
        Driver.operate(view, "compl");
        assertEquals("0", Store.load("soecadm_convo", convo.getPkValue()).getString("activitystatus"));
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        // The refused completion leaves the unsaved address the user typed.
        assertEquals("三楼", view.getModel().getValue("convoaddr"));
    }

    @Test
    public void oneConversationIsRecordedFromTheList() {
        long talker = employee("王五");
        DynamicObject convo = bill("soecadm_convo", "0", "张三", values("convoaddr", "二楼"), talker);
        DynamicObject done = bill("soecadm_convo", "2", "李四", values());
        ListView list = Driver.openList("soecadm_convo");
        // One pending and one completed bill are selected; only the pending one counts, so the
        // single dialog opens.
        Driver.select(list, convo.getPkValue(), done.getPkValue());
        Driver.operate(list, "inpconvo");
        FormView single = Driver.lastShown(list);
        assertEquals("soecadm_inpconvo_single", single.getFormId());
        assertEquals("二楼", single.getModel().getValue("convoaddr"));
        // The seeded talker fills the one conversation-person row.
        assertEquals(1, single.getModel().getEntryRowCount("convopersonentry"));

        // An entered outside person is added after the seeded talker. The stored names are joined
        // with "；", giving "王五；外部甲".
        Driver.setValue(single, "percategory", "C");
        Driver.setValue(single, "convoperson", "外部甲");
        Driver.setValue(single, "convoaddr", "三楼");
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "u1");
        file.put("name", "谈话记录.docx");
        ((AttachmentPanel) single.getControl("attachmentpanelap")).upload(file);
        Driver.operate(single, "btn_compl");

        assertTrue(single.isClosed());
        DynamicObject stored = Store.load("soecadm_convo", convo.getPkValue());
        assertEquals("2", stored.getString("activitystatus"));
        assertEquals("三楼", stored.getString("convoaddr"));
        assertEquals("王五；外部甲", stored.getString("jconvoperson"));
        assertEquals(1, AttachmentServiceHelper.getAttachments("soecadm_convo", convo.getPkValue(), "attachmentpanel").size());
        // The completed bill that was also selected keeps its status.
        assertEquals("2", Store.load("soecadm_convo", done.getPkValue()).getString("activitystatus"));
    }

    @Test
    public void severalConversationsAreRecordedTogether() {
        DynamicObject first = bill("soecadm_convo", "0", "甲", values());
        DynamicObject second = bill("soecadm_convo", "0", "乙", values());
        DynamicObject third = bill("soecadm_convo", "0", "丙", values());
        // A completed bill that the picker must not offer.
        bill("soecadm_convo", "2", "丁", values());
        ListView list = Driver.openList("soecadm_convo");
        Driver.select(list, first.getPkValue(), second.getPkValue());
        Driver.operate(list, "inpconvo");
        FormView multi = Driver.lastShown(list);
        assertEquals("soecadm_inpconvo_multi", multi.getFormId());
        assertEquals(2, multi.getModel().getEntryRowCount("convo_entity"));

        Driver.itemClick(multi, "toolbar_operation", "btn_add");
        ListView picker = (ListView) Driver.lastShown(multi);
        List<Object> offered = new ArrayList<>();
        picker.getRows().forEach(row -> offered.add(row.getPkValue()));
        // Of the four bills, two are already in the dialog and one is completed, so only the third
        // is offered.
        assertEquals(1, offered.size());
        Driver.select(picker, third.getPkValue());
        Driver.click(picker, "btnok");
        assertEquals(3, multi.getModel().getEntryRowCount("convo_entity"));

        Driver.selectEntryRows(multi, "convo_entity", 0, 1, 2);
        Driver.itemClick(multi, "toolbar_operation", "btn_del");
        // Deleting every row is refused, because at least one row must remain.
        assertEquals("tip: 请至少保留一行数据。", Driver.lastMessage(multi));

        Driver.setValue(multi, "convoaddr", "礼堂");
        // btn_save writes the address to all three bills but leaves them pending, unlike
        // btn_compl.
        Driver.operate(multi, "btn_save");
        assertTrue(multi.isClosed());
        for (DynamicObject b : new DynamicObject[] {first, second, third}) {
            DynamicObject stored = Store.load("soecadm_convo", b.getPkValue());
            assertEquals("礼堂", stored.getString("convoaddr"));
            assertEquals("0", stored.getString("activitystatus"));
        }
    }

    @Test
    public void onlyPendingConversationsCanBeRecorded() {
        DynamicObject done = bill("soecadm_convo", "2", "李四", values());
        ListView list = Driver.openList("soecadm_convo");
        Driver.select(list, done.getPkValue());
        Driver.operate(list, "inpconvo");
        assertEquals("tip: 所选单据均不是待处理状态。", Driver.lastMessage(list));
        // A refused selection shows only the tip and opens no dialog.
        assertTrue(list.getShownForms().isEmpty());
    }
}
