/*
 * Drives the motion pre-form through the host driver to cover attachments on a candidate row and
 * the process tip. The first test uploads a file in the candidate's attachment dialog, saves,
 * reads the stored attachment back by the saved row id, then removes the file and saves again. The
 * second test opens the bill in view status and checks that the dialog's panel is disabled. The
 * third test saves one motion, seeds a second motion with the same position and person, and checks
 * that the second shows a tip naming the first.
 */
package kd.sihc.soecadm.formplugin.web.apprempre;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sihc.soecadm.formplugin.web.apprempre.motion.MotionPreFormTest;
import kd.sihc.soecadm.formplugin.web.apprempre.motion.MotionSubmitTest;

/** P9 the attachments of a motion candidate, P10 the process tip of a candidate in another motion. */
public class PreAttachmentTest {
    @BeforeEach
    public void setUp() {
        // Resetting the driver before each test keeps bills and views created by one test out of
        // the next.
        Driver.reset();
        RequestContext.get().setCurrUserId(MotionPreFormTest.USER);
    }

    private static Map<String, Object> file(String uid, String name) {
        // Builds the attachment map given to the panel; the url is derived from the name, so
        // "考察材料.pdf" gets "/temp/考察材料.pdf", and removal later passes the same uid and name.
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("uid", uid);
        file.put("name", name);
        file.put("url", "/temp/" + name);
        return file;
    }

    private static FormView openAttachments(FormView card) {
        // Row 0 is selected before opt_attach, so the dialog belongs to the first candidate; the
        // dialog is then read back as the last view the card showed.
        Driver.selectEntryRows(card, "mpsubentry", 0);
        Driver.operate(card, "opt_attach");
        return Driver.lastShown(card);
    }

    @Test
    public void candidateAttachmentsAreKeptOnTheRowAndStoredWithTheMotion() {
        DynamicObject motion = MotionSubmitTest.motion("张三");
        FormView form = Driver.openBill("soecadm_motionpre", motion.getPkValue());
        FormView card = MotionPreFormTest.card(form, "cache_child_view", 0);
        FormView dialog = openAttachments(card);
        assertEquals("soecadm_mpsubattch", dialog.getEntityId());
        assertEquals("附件上传", dialog.getTitle());
        ((AttachmentPanel) dialog.getControl("attachmentpanelap")).upload(file("u1", "考察材料.pdf"));
        // Confirming closes the dialog and writes the file names into attachtext of row 0, which
        // is how the card shows what was uploaded.
        Driver.operate(dialog, "btn_enter");
        assertTrue(dialog.isClosed());
        String text = (String) card.getModel().getValue("attachtext", 0);
        assertTrue(text.contains("考察材料.pdf"));

        // Attachments are looked up by the id of the saved candidate row, taken from the persisted
        // bill's first card and first mpsubentry row, so the save must come first.
        Driver.operate(form, "save");
        long rowId = Store.load("soecadm_motionpre", motion.getPkValue()).getDynamicObjectCollection(
            "soecadm_motionpjcard").get(0).getDynamicObjectCollection("mpsubentry").get(0).getLong("id");
        List<Map<String, Object>> stored = AttachmentServiceHelper.getAttachments("soecadm_mpsubattch", rowId,
            "attachmentpanelap");
        assertEquals("考察材料.pdf", stored.get(0).get("name"));

        // After the save the card is fetched again and the dialog reopened; a boundData size of 1
        // shows that the stored file is loaded back into the panel.
        card = MotionPreFormTest.card(form, "cache_child_view", 0);
        dialog = openAttachments(card);
        AttachmentPanel panel = dialog.getControl("attachmentpanelap");
        assertEquals(1, ((List<?>) panel.getState().get("boundData")).size());
        // Removing the only file and confirming sets attachtext back to null, and the next save
        // leaves no stored attachment under the same row id.
        panel.remove(file("u1", "考察材料.pdf"));
        Driver.operate(dialog, "btn_enter");
        assertNull(card.getModel().getValue("attachtext", 0));
        Driver.operate(form, "save");
        assertTrue(AttachmentServiceHelper.getAttachments("soecadm_mpsubattch", rowId, "attachmentpanelap").isEmpty());
    }

    @Test
    public void attachmentsOfAMotionOpenedForViewingCannotBeUploaded() {
        DynamicObject motion = MotionSubmitTest.motion("张三");
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId("soecadm_motionpre");
        p.setPkId(motion.getPkValue());
        // Opening the bill in VIEW status is what makes the candidate dialog come up with its
        // attachment panel disabled.
        p.setStatus(OperationStatus.VIEW);
        FormView form = Driver.open(p);
        FormView dialog = openAttachments(MotionPreFormTest.card(form, "cache_child_view", 0));
        assertFalse(dialog.isEnabled("attachmentpanelap"));
    }

    @Test
    public void candidateInAnotherMotionShowsTheProcessTip() {
        DynamicObject first = MotionSubmitTest.motion("张三");
        // The first motion is saved so that its candidate is already held by another bill when the
        // second one is saved.
        Driver.operate(Driver.openBill("soecadm_motionpre", first.getPkValue()), "save");
        DynamicObject second = Store.newObject("soecadm_motionpre");
        // The second motion's card copies the first card's position and candidate and uses type
        // mode "1", which makes it a duplicate of the first motion's candidate.
        DynamicObject card = second.getDynamicObjectCollection("soecadm_motionpjcard").addNew();
        DynamicObject firstCard = first.getDynamicObjectCollection("soecadm_motionpjcard").get(0);
        card.set("motiontypemode", "1");
        card.set("position", firstCard.get("position"));
        card.getDynamicObjectCollection("mpsubentry").addNew().set("appremperson",
            firstCard.getDynamicObjectCollection("mpsubentry").get(0).get("appremperson"));
        Store.save(second);

        FormView form = Driver.openBill("soecadm_motionpre", second.getPkValue());
        // Saving the second bill sets isprocess on row 0 and shows operationprocess; running
        // isprocess on the selected row opens a tip whose content is "动议：" followed by the first
        // bill's number.
        Driver.operate(form, "save");
        FormView cardView = MotionPreFormTest.card(form, "cache_child_view", 0);
        assertTrue((boolean) cardView.getModel().getValue("isprocess", 0));
        assertTrue(cardView.isVisible("operationprocess"));
        Driver.selectEntryRows(cardView, "mpsubentry", 0);
        Driver.operate(cardView, "isprocess");
        FormView tip = Driver.lastShown(cardView);
        assertEquals("soecadm_processingtip", tip.getEntityId());
        assertEquals("动议：" + Store.load("soecadm_motionpre", first.getPkValue()).getString("billno"),
            tip.getModel().getValue("content"));
    }
}
