/*
 * Checks how the dispatch batch bill forms behave by status and by the sihc config flags. setUp
 * seeds an org and a template, and batch() stores a batch with the given statuses and a fixed
 * approved text. Each test opens a form through the host, runs operations and checks visibility,
 * show status and the stored batch. The config record seeded in a test decides whether applying
 * from the waiting list opens the plain bill or the OA bill.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class DispBatchFormsTest {
    long org;
    long tpl;

    static long seed(String entity, Object... kv) {
        return DispTest.seed(entity, kv);
    }

    @BeforeEach
    void setUp() {
        Driver.reset();
        org = seed("bos_org", "number", "O1", "name", "集团");
        // The template content is only a placeholder, so the preview test can tell the stored
        // disptxt_tag text apart from the template.
        tpl = seed("soebs_tempmanage", "number", "T1", "name", "任免通知", "content", "${dispbatchtitle}");
    }

    static FormView open(String formId, Object pk, OperationStatus status) {
        // Opens a bill form by id and show status through the host and returns its view.
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(status);
        return Driver.open(p);
    }

    Object batch(String dispBillStatus, String billStatus, boolean exam) {
        // Stores a batch directly, skipping the application flow; exam goes to outmsgexam.
        return seed("soecadm_dispbatch", "org", org, "dispbillstatus", dispBillStatus, "billstatus", billStatus,
            "outmsgexam", exam, "dispbattemplate", tpl, "disptxt_tag", "已审定的发文");
    }

    @Test
    void signOffBillOffersUnsubmitWhileInApproval() {
        // With sign-off on and OA off, applying from the waiting list gives a new bill with
        // outmsgexam already set and the approval and staging panels still hidden.
        seed("soebs_sihcconfig", "outmsgexam", true, "outmsgoa", false);
        long person = seed("soecs_appremperson", "name", "张三");
        long w = seed("soecadm_waitdisp", "org", org, "appremper", person, "activitystatus", "0");
        ListView list = Driver.openList("soecadm_waitdisp");
        Driver.select(list, w);
        Driver.operate(list, "applydispbatch");
        FormView bill = Driver.lastShown(list);
        assertEquals(Boolean.TRUE, bill.getModel().getValue("outmsgexam"));
        assertFalse(bill.isVisible("approvalflex"));
        assertFalse(bill.isVisible("staginglb"));

        // Both statuses B, opened in VIEW, offer unsubmit. Unsubmitting stores billstatus A,
        // switches the open view to EDIT and hides unsubmit again.
        Object id = batch("B", "B", true);
        FormView view = open("soecadm_dispbatchnooa", id, OperationStatus.VIEW);
        assertTrue(view.isVisible("bar_unsubmit"));
        assertTrue(view.isVisible("approvalflex"));
        Driver.operate(view, "unsubmit");
        DynamicObject stored = Store.load("soecadm_dispbatch", id);
        assertEquals("A", stored.getString("billstatus"));
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        assertFalse(view.isVisible("bar_unsubmit"));
    }

    @Test
    void approversSeeTheSubmittedTextReadOnly() {
        // Opening the view form at once shows a read-only template preview (isedit 0, VIEW)
        // carrying the batch's stored text.
        FormView view = open("soecadm_dispbatchnooaview", batch("B", "B", true), OperationStatus.VIEW);
        FormView preview = Driver.lastShown(view);
        assertEquals("soebs_tempreview", preview.getEntityId());
        assertEquals("0", preview.getFormShowParameter().getCustomParam("isedit"));
        assertEquals(OperationStatus.VIEW, preview.getFormShowParameter().getStatus());
        assertEquals("已审定的发文", ((RichTextEditor) preview.getControl("emailrichtext")).getText());
        assertTrue(view.isVisible("dispatchpreviewfileflex"));
    }

    @Test
    void oaBillSyncsToOaAndThenKeepsSaveHidden() {
        // With OA on, the apply step opens the OA bill form, which offers syncoa and hides delete
        // from the start.
        seed("soebs_sihcconfig", "outmsgexam", false, "outmsgoa", true);
        long person = seed("soecs_appremperson", "name", "张三");
        long w = seed("soecadm_waitdisp", "org", org, "appremper", person, "activitystatus", "0");
        ListView list = Driver.openList("soecadm_waitdisp");
        Driver.select(list, w);
        Driver.operate(list, "applydispbatch");
        FormView bill = Driver.lastShown(list);
        assertEquals("soecadm_dispbatchoa", bill.getEntityId());
        assertTrue(bill.isVisible("syncoa"));
        assertFalse(bill.isVisible("bar_del"));
        Driver.setValue(bill, "dispbatchtitle", "任职通知");
        // The primary key is read after syncoa. The stored batch then has OA status B and the
        // waiting person's name, and save and delete stay hidden in EDIT.
        Driver.operate(bill, "syncoa");
        Object id = bill.getModel().getPKValue();
        DynamicObject stored = Store.load("soecadm_dispbatch", id);
        assertEquals("B", stored.getString("oabillstatus"));
        assertEquals("张三", stored.getString("personnames"));
        assertEquals(OperationStatus.EDIT, bill.getFormShowParameter().getStatus());
        assertFalse(bill.isVisible("bar_save"));
        assertFalse(bill.isVisible("bar_del"));
    }
}
