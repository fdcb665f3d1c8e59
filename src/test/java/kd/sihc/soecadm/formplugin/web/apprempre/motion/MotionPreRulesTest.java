/*
 * Checks the rules the motion form enforces around its main flow, each test driving the form or
 * its cards through the host Driver with USER as current user. Inner and removal persons are
 * refused by the licence and nothing is added, while an outer person needs permission and may not
 * match an employee by name and phone. A position can be picked once, and a deleted card takes its
 * meeting card with it. A removal person's appointment type is mirrored onto the meeting entry and
 * batch-filled, the meeting is cleared only on confirmation, and save is refused while another
 * user edits or once the motion leaves draft.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/** The rules P1 rests on: licence, outer persons, cards, removal persons, the meeting, the editing user. */
public class MotionPreRulesTest {
    /**
     * Same user id as the form test, so grants apply to one user.
     */
    private static final long USER = MotionPreFormTest.USER;

    @BeforeEach
    public void setUp() {
        Driver.reset();
        PermissionServiceHelper.clear();
        RequestContext.get().setCurrUserId(USER);
    }

    @Test
    public void innerPersonsAreRefusedByTheLicenceAndNothingIsAdded() {
        // One seeded employee serves as both the inner candidate and the removal person.
        DynamicObject employee = Driver.seed("hrpi_employee", MotionPreFormTest.map("name", "张三"));
        FormView motion = Driver.open("soecadm_motionpre");
        MotionPreFormTest.pickPositions(motion, MotionPreFormTest.seedPosition("财务部", "财务经理"));
        FormView card = MotionPreFormTest.card(motion, "cache_child_view", 0);
        Driver.click(card, "btnaddin");
        ListView picker = (ListView) Driver.lastShown(card);
        Driver.select(picker, employee.getPkValue());
        Driver.click(picker, "btnok");
        // The licence error is prefixed with the action, and the card's person entry stays empty.
        assertEquals("error: 添加内部人选失败：没有可用的许可，请联系管理员。", Driver.lastMessage(card));
        assertTrue(card.getModel().getEntryEntity("mpsubentry").isEmpty());

        // With motion type "2" the addrperson operation opens an employee picker that is refused
        // the same way, leaving the removal entry empty.
        Driver.setValue(motion, "motiontype", "2");
        Driver.operate(motion, "addrperson");
        picker = (ListView) Driver.lastShown(motion);
        Driver.select(picker, employee.getPkValue());
        Driver.click(picker, "btnok");
        assertEquals("error: 添加免职人员失败：没有可用的许可，请联系管理员。", Driver.lastMessage(motion));
        assertTrue(motion.getModel().getEntryEntity("motionrentry").isEmpty());

        // behind the licence: the picked employee's primary relation becomes a removal row
        Object rel = Driver.seed("hrpi_empposorgrel", MotionPreFormTest.map("employee", employee.getPkValue(),
            "iscurrentversion", "1", "businessstatus", "1", "isprimary", "1")).getPkValue();
        ServiceFactory.getService(MotionPreService.class).initRemPersonEntryWhenChoosed(motion,
            picker.getSelectedRows(), "motionrentry", "empposrel");
        assertEquals(rel, motion.getModel().getEntryEntity("motionrentry").get(0).get("empposrel_id"));
    }

    @Test
    public void outerPersonNeedsPermissionAndMayNotBeAnEmployee() {
        FormView motion = Driver.open("soecadm_motionpre");
        MotionPreFormTest.pickPositions(motion, MotionPreFormTest.seedPosition("财务部", "财务经理"));
        FormView card = MotionPreFormTest.card(motion, "cache_child_view", 0);
        Driver.click(card, "btnaddout");
        // Without any grant the add-outer button is refused with a permission error naming the
        // person entity.
        assertEquals("error: 无“任免人员”的“修改”权限，请联系管理员。", Driver.lastMessage(card));

        PermissionServiceHelper.grant(USER, "soecs_appremperson", "4715a0df000000ac");
        // Grants two permission items on the person entity before the dialog is opened again.
        PermissionServiceHelper.grant(USER, "soecs_appremperson", "47150e89000000ac");
        // A person with phone 139 who is also an employee, so the dialog's name-and-phone check
        // finds a match.
        DynamicObject person = Driver.seed("hrpi_person", MotionPreFormTest.map("name", "王五", "phone", "139"));
        Driver.seed("hrpi_employee", MotionPreFormTest.map("name", "王五", "person", person.getPkValue()));
        Driver.click(card, "btnaddout");
        FormView dialog = Driver.lastShown(card);
        // A birth date 40 years back yields age 40 on the dialog, and the saved person keeps it.
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -40);
        Driver.setValue(dialog, "birthyear", birth.getTime());
        assertEquals(40, dialog.getModel().getValue("age"));
        Driver.setValue(dialog, "name", "王五");
        Driver.setValue(dialog, "telephone", "139");
        // When name and phone both match the employee's person, the dialog shows a tip and clears
        // telephone; a different phone then passes.
        assertEquals("tip: “王五”为组织内人员，请确认姓名或手机号是否正确。", Driver.lastMessage(dialog));
        assertNull(dialog.getModel().getValue("telephone"));
        Driver.setValue(dialog, "telephone", "137");
        // Confirming closes the dialog, stores the outer person with the new phone and age, and
        // puts its id on the card's person entry.
        Driver.operate(dialog, "confim");
        assertTrue(dialog.isClosed());
        DynamicObject outer = Store.loadAll("soecs_appremperson").get(0);
        assertEquals("137", outer.getString("telephone"));
        assertEquals(40, outer.getInt("age"));
        assertEquals(outer.getPkValue(), card.getModel().getEntryEntity("mpsubentry").get(0).get("appremperson_id"));
    }

    @Test
    public void positionsArePickedOnceAndACardGoesWithItsMeetingCard() {
        Object p1 = MotionPreFormTest.seedPosition("财务部", "财务经理");
        Object p2 = MotionPreFormTest.seedPosition("人事部", "人事经理");
        FormView motion = Driver.open("soecadm_motionpre");
        MotionPreFormTest.pickPositions(motion, p1);
        Driver.click(motion, "addposition");
        ListView picker = (ListView) Driver.lastShown(motion);
        // The already-picked position is left out of the picker, which offers one row; selecting
        // both still makes the second card the new position.
        assertEquals(1, picker.getRows().size());
        Driver.select(picker, p1, p2);
        Driver.click(picker, "btnok");
        FormView second = MotionPreFormTest.card(motion, "cache_child_view", 1);
        assertEquals("人事经理", second.getModel().getDataEntity().getString("position.name"));

        // Deleting the second card closes it; after save one position card and one meeting card
        // remain, the meeting card being the first position's.
        Driver.click(second, "deletepj");
        assertTrue(second.isClosed());
        Driver.operate(motion, "save");
        DynamicObject saved = Store.loadAll("soecadm_motionpre").get(0);
        assertEquals(1, saved.getDynamicObjectCollection("soecadm_motionpjcard").size());
        assertEquals(1, saved.getDynamicObjectCollection("soecadm_motmeetpjcard").size());
        assertEquals("财务经理", saved.getDynamicObjectCollection("soecadm_motmeetpjcard").get(0)
            .getString("mposition.name"));
    }

    @Test
    public void removalPersonsGetTheirTypeOnTheMeetingAndByBatchFill() {
        // An enabled appointment type with appremtype "2".
        DynamicObject type = Driver.seed("soecadm_appointtype", MotionPreFormTest.map("name", "免职", "appremtype", "2",
            "enable", "1"));
        DynamicObject motion = Store.newObject("soecadm_motionpre");
        motion.set("motiontype", "2");
        motion.set("ismotionmeet", true);
        // Each relation goes onto both the removal entry and the meeting removal entry, row for
        // row; the second row's isremjob is "0".
        for (String name : new String[] {"张三", "李四"}) {
            DynamicObject rel = Driver.seed("hrpi_empposorgrel", MotionPreFormTest.map("name", name));
            motion.getDynamicObjectCollection("motionrentry").addNew().set("empposrel", rel);
            motion.getDynamicObjectCollection("mmotionrentry").addNew().set("mempposrel", rel);
        }
        motion.getDynamicObjectCollection("motionrentry").get(1).set("isremjob", "0");
        Store.save(motion);
        FormView form = Driver.openBill("soecadm_motionpre", motion.getPkValue());
        // Setting the type on row 0 of the removal entry copies it to row 0 of the meeting entry.
        Driver.setValue(form, "rappointtype", type.getPkValue(), 0);
        assertEquals(type.getPkValue(), form.getModel().getEntryEntity("mmotionrentry").get(0).get("mrappointtype_id"));

        // Batch fill with no selected rows gives a tip; with both rows selected its dialog is
        // prefilled with the type set on row 0.
        Driver.operate(form, "batchfill");
        assertEquals("tip: 请选择要批量填充的数据。", Driver.lastMessage(form));
        Driver.selectEntryRows(form, "motionrentry", 0, 1);
        Driver.operate(form, "batchfill");
        FormView fill = Driver.lastShown(form);
        assertEquals(type.getPkValue(), fill.getModel().getValue("rappointtype_id"));
        Driver.click(fill, "btnok");
        // Row 1, whose isremjob is "0", stays without a type after the fill; setting isremjob to
        // "0" on row 0 then clears its type too.
        assertNull(form.getModel().getValue("rappointtype", 1));

        Driver.setValue(form, "isremjob", "0", 0);
        assertNull(form.getModel().getValue("rappointtype", 0));
    }

    @Test
    public void meetingIsClearedOnlyWhenTheUserConfirms() {
        DynamicObject motion = MotionSubmitTest.motion("张三");
        FormView form = Driver.openBill("soecadm_motionpre", motion.getPkValue());
        Driver.setValue(form, "ismotionmeet", true);
        Driver.setValue(form, "meettheme", "干部会");
        // Turning the meeting off asks for confirmation; Cancel restores the switch and keeps the
        // theme.
        Driver.setValue(form, "ismotionmeet", false);
        Driver.answer(form, MessageBoxResult.Cancel);
        assertTrue((boolean) form.getModel().getValue("ismotionmeet"));
        assertEquals("干部会", form.getModel().getValue("meettheme"));

        Driver.setValue(form, "ismotionmeet", false);
        // Yes hides the meeting panel and clears the theme; the check accepts either null or an
        // empty value.
        Driver.answer(form, MessageBoxResult.Yes);
        assertFalse(form.isVisible("flexmotionmeet"));
        assertEquals("", form.getModel().getValue("meettheme") == null ? "" : form.getModel().getValue("meettheme"));
    }

    @Test
    public void aMotionBeingEditedByAnotherUserIsNotSaved() {
        DynamicObject motion = MotionSubmitTest.motion("张三");
        // The modifier is set to a seeded user, so save is refused with that user's name in the
        // tip.
        motion.set("modifier", Driver.seed("bos_user", MotionPreFormTest.map("name", "赵六")).getPkValue());
        Store.save(motion);
        FormView form = Driver.openBill("soecadm_motionpre", motion.getPkValue());
        Driver.operate(form, "save");
        assertEquals("tip: 动议正在由“赵六”处理，不允许保存。", Driver.lastMessage(form));
        // With the modifier cleared and status B, the tip changes to the draft-only rule.
        motion.set("motionstatus", "B");
        motion.set("modifier", null);
        Store.save(motion);
        Driver.operate(form, "save");
        assertEquals("tip: 仅暂存的动议允许保存。", Driver.lastMessage(form));
    }
}
