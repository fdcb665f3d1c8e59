/*
 * Tests submitting a pre-appointment motion bill (soecadm_motionpre) through Driver, reading
 * results back from Store. An appointment motion first shows a dialog, and the option picked there
 * pushes the motion down to registrations. A removal motion is submitted at once. Submit is
 * refused when meeting fields are missing or when a person is already on another motion. Each test
 * starts from a reset Driver and builds its bills with motion() or by hand, then opens and
 * operates them.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** P6 submitting a motion and pushing it down along the map chosen in the submit dialog; the submit checks. */
public class MotionSubmitTest {
    @BeforeEach
    public void setUp() {
        // Reset before each test, because the assertions count every stored registration and
        // expect only the rows this test produced.
        Driver.reset();
        RequestContext.get().setCurrUserId(MotionPreFormTest.USER);
    }

    /** A saved appointment motion with a position card holding the persons. */
    public static DynamicObject motion(String... persons) {
        // A new position is seeded on each call, so every motion gets its own card position. With
        // no persons the card's mpsubentry stays empty, which the refused-submit test relies on.
        Object positionId = MotionPreFormTest.seedPosition("财务部", "财务经理");
        DynamicObject motion = Store.newObject("soecadm_motionpre");
        motion.set("billno", "DY-1");
        DynamicObject card = motion.getDynamicObjectCollection("soecadm_motionpjcard").addNew();
        card.set("motiontypemode", "1");
        card.set("position", positionId);
        // Reads back the position that was just set by id, so position must be set before adminorg
        // is copied from it.
        card.set("adminorg", card.getDynamicObject("position").get("adminorg"));
        for (String name : persons) {
            // Each person gets an employee and an appremperson linked by the employee's pk, and
            // one subentry row in the given order.
            DynamicObject employee = Driver.seed("hrpi_employee", MotionPreFormTest.map("name", name));
            DynamicObject per = Driver.seed("soecs_appremperson", MotionPreFormTest.map("name", name, "employee",
                employee.getPkValue()));
            card.getDynamicObjectCollection("mpsubentry").addNew().set("appremperson", per);
        }
        // Saved so that Driver.openBill can load the bill by its pk.
        Store.save(motion);
        return motion;
    }

    @Test
    public void submitDialogPushesTheMotionToRegistrations() {
        DynamicObject motion = motion("张三", "李四");
        FormView form = Driver.openBill("soecadm_motionpre", motion.getPkValue());
        // For an appointment motion, presubmit does not submit yet; it shows the submit dialog,
        // whose radioapprem option must be visible.
        Driver.operate(form, "presubmit");
        FormView dialog = Driver.lastShown(form);
        assertTrue(dialog.isVisible("radioapprem"));
        // Option "2" on operate_radio is the choice the later assertions tie to registrations:
        // after btn_enter there are appremreg rows and no demrecpre rows.
        Driver.setValue(dialog, "operate_radio", "2");
        Driver.operate(dialog, "btn_enter");

        assertTrue(dialog.isClosed());
        assertTrue(form.isClosed());
        // After the dialog is confirmed, both views are closed and the stored motion is in status
        // "B".
        assertEquals("B", Store.load("soecadm_motionpre", motion.getPkValue()).getString("billstatus"));
        // Flattens each registration to appremper name / employee name / card position name. Two
        // persons on one card give two rows in card order, each naming the seeded position.
        List<String> registered = Store.loadAll("soecadm_appremreg").stream()
            .map(reg -> reg.getString("appremper.name") + "/" + reg.getString("employee.name") + "/"
                + reg.getString("motpreposition.mmeetpjcardname"))
            .collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("张三/张三/财务经理", "李四/李四/财务经理"), registered);
        assertTrue(Store.loadAll("soecadm_demrecpre").isEmpty());
    }

    @Test
    public void removalMotionIsSubmittedAtOnceAndPushedToRemovalRegistrations() {
        // A removal motion is built by hand: motiontype "2" and one motionrentry row pointing at
        // an employee-position relation, with no position card.
        DynamicObject employee = Driver.seed("hrpi_employee", MotionPreFormTest.map("name", "张三"));
        DynamicObject rel = Driver.seed("hrpi_empposorgrel", MotionPreFormTest.map("employee", employee.getPkValue()));
        DynamicObject motion = Store.newObject("soecadm_motionpre");
        motion.set("motiontype", "2");
        DynamicObject row = motion.getDynamicObjectCollection("motionrentry").addNew();
        row.set("empposrel", rel);
        row.set("rappointtype", Driver.seed("soecadm_appointtype", MotionPreFormTest.map("name", "免职")));
        Store.save(motion);
        FormView form = Driver.openBill("soecadm_motionpre", motion.getPkValue());
        // Presubmit shows no dialog here: the form closes with a success message, and the
        // registration gets appremtype "2" and the employee from the relation.
        Driver.operate(form, "presubmit");
        assertTrue(form.isClosed());
        assertTrue(Driver.messages(form).contains("success: 提交成功。"));
        DynamicObject reg = Store.loadAll("soecadm_appremreg").get(0);
        assertEquals("2", reg.getString("appremtype"));
        assertEquals("张三", reg.getString("employee.name"));
    }

    @Test
    public void submitIsRefusedForMissingFieldsAndForPersonsInAnotherProcess() {
        DynamicObject motion = motion();
        FormView form = Driver.openBill("soecadm_motionpre", motion.getPkValue());
        // Turning on ismotionmeet makes the meeting topic and start time required, so the motion
        // with no persons is refused with a tip naming both fields.
        Driver.setValue(form, "ismotionmeet", true);
        Driver.operate(form, "presubmit");
        assertEquals("tip: 请填写“会议主题、会议开始时间”。", Driver.lastMessage(form));

        // A saved motion holding one person, followed by a copy with the same person, sets up the
        // another-process refusal. The third form stays open.
        DynamicObject other = motion("张三");
        FormView otherForm = Driver.openBill("soecadm_motionpre", other.getPkValue());
        Driver.operate(otherForm, "save");
        DynamicObject again = Store.newObject("soecadm_motionpre");
        copyMotion(other, again);
        FormView third = Driver.openBill("soecadm_motionpre", again.getPkValue());
        Driver.operate(third, "presubmit");
        assertEquals("tip: 张三正在其他任前流程中，不允许提交。", Driver.lastMessage(third));
        assertFalse(third.isClosed());

        // Deleting the first motion from the list frees the person, so the copy's presubmit now
        // reaches the submit dialog.
        kd.bos.mvc.list.ListView list = Driver.openList("soecadm_motionpre");
        Driver.select(list, other.getPkValue());
        Driver.operate(list, "delete");
        Driver.operate(third, "presubmit");
        assertEquals("soecadm_motsubcom", Driver.lastShown(third).getEntityId());
    }

    /** A second motion on the same persons. */
    private static void copyMotion(DynamicObject from, DynamicObject to) {
        // After the copy, the ids of the header, the cards and the subentry rows are zeroed so
        // Store.save stores them as new rows. The bill number is changed so the two bills differ.
        kd.sihc.soecadm.business.formservice.apprempre.MotionPreService.copyInto(from, to);
        to.set("id", 0L);
        to.set("billno", "DY-2");
        to.getDynamicObjectCollection("soecadm_motionpjcard").forEach(card -> {
            card.set("id", 0L);
            card.getDynamicObjectCollection("mpsubentry").forEach(row -> row.set("id", 0L));
        });
        Store.save(to);
    }
}
