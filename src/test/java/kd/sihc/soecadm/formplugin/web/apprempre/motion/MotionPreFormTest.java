/*
 * Drives the motion pre-form end to end through the host Driver. Picking positions opens a
 * position card and a paired meeting card as child forms, and outer persons are added to a card
 * through a dialog. The meeting switch shows the meeting panel, and save followed by presubmit
 * writes the motion and pushes a recommendation bill. The static helpers seed positions, pick
 * them, find child cards through page-cache keys and add outer persons; MotionPreListTest and
 * MotionPreRulesTest reuse them along with USER. A second test checks that a standard-position
 * card offers only the orgs holding a position of that standard.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** P1 the motion pre-form with its position cards, outer persons, meeting, save and submit. */
public class MotionPreFormTest {
    /**
     * Public so the other motion tests run as the same current user.
     */
    public static final long USER = 1001L;

    @BeforeEach
    public void setUp() {
        Driver.reset();
        PermissionServiceHelper.clear();
        RequestContext.get().setCurrUserId(USER);
    }

    /**
     * Builds a map from alternating key and value arguments: map("name", "x", "number", "y") gives
     * {name=x, number=y}. Keys must be Strings. An odd-length array throws
     * ArrayIndexOutOfBoundsException on kv[i + 1], and a repeated key keeps its last value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** An organization with a position; the position's id. */
    public static Object seedPosition(String orgName, String positionName) {
        // The org's name doubles as its number; the position is linked to the org by the org's id
        // and has enable set to "1".
        DynamicObject org = Driver.seed("haos_adminorghr", map("name", orgName, "number", orgName));
        return Driver.seed("hbpm_positionhr", map("name", positionName, "number", positionName, "adminorg",
            org.getPkValue(), "enable", "1")).getPkValue();
    }

    /** Picks positions in the position picker the card button opens. */
    public static void pickPositions(FormView motion, Object... positionIds) {
        // The picker is the last form the motion showed; selecting and then btnok confirms it,
        // after which the tests read back one card per picked position.
        Driver.click(motion, "addposition");
        ListView picker = (ListView) Driver.lastShown(motion);
        Driver.select(picker, positionIds);
        Driver.click(picker, "btnok");
    }

    /** The child card of the motion kept under the cache key, in order. */
    public static FormView card(FormView motion, String cacheKey, int index) {
        List<FormView> cards = new java.util.ArrayList<>();
        // Keeps the shown forms that are still open and whose page id the cache value under
        // cacheKey contains, in getShownForms order; an index past the end throws
        // IndexOutOfBoundsException.
        for (FormView shown : motion.getShownForms()) {
            // Closed cards, such as one removed by deletepj, are skipped, so indexes of later
            // cards shift down after a delete.
            if (!shown.isClosed() && motion.getPageCache().get(cacheKey) != null
                && motion.getPageCache().get(cacheKey).contains(shown.getPageId())) {
                cards.add(shown);
            }
        }
        return cards.get(index);
    }

    /** Adds an outer person on a card through the outer person dialog. */
    public static void addOuterPerson(FormView card, String name, String phone) {
        // The dialog is the last form the card showed; the company name is always the same
        // constant, and the confim operation adds the person to the card.
        Driver.click(card, "btnaddout");
        FormView dialog = Driver.lastShown(card);
        Driver.setValue(dialog, "name", name);
        Driver.setValue(dialog, "telephone", phone);
        Driver.setValue(dialog, "comname", "外单位");
        Driver.operate(dialog, "confim");
    }

    @Test
    public void motionWithPositionOuterPersonAndMeetingIsSavedSubmittedAndPushedToRecommendation() {
        // Grants USER a permission item on the appointment-person entity; without grants
        // MotionPreRulesTest shows btnaddout refused with an error.
        PermissionServiceHelper.grant(USER, "soecs_appremperson", "4715a0df000000ac");
        Object position = seedPosition("财务部", "财务经理");
        FormView motion = Driver.open("soecadm_motionpre");
        assertEquals("新增动议", motion.getTitle());

        pickPositions(motion, position);
        // One picked position yields one card under each cache key: the position card and its
        // meeting card.
        FormView card = card(motion, "cache_child_view", 0);
        FormView meetCard = card(motion, "cache_meet_child_view", 0);
        assertEquals("财务经理", card.getModel().getDataEntity().getString("position.name"));
        assertEquals("财务部", card.getModel().getDataEntity().getString("adminorg.name"));
        // The card carries the picked position and its org, and its job field stays hidden.
        assertFalse(card.isVisible("job"));

        // With the meeting switch on, the meeting panel shows, and the outer person added next
        // also appears on the meeting card.
        Driver.setValue(motion, "ismotionmeet", true);
        assertTrue(motion.isVisible("flexmotionmeet"));
        addOuterPerson(card, "李四", "13800000000");
        assertEquals("李四", card.getModel().getEntryEntity("mpsubentry").get(0).getString("appremperson.name"));
        // a person not in process has no process link; the delete stays on an editable card
        EntryGrid persons = card.getControl("mpsubentry");
        assertFalse(persons.getOperationCells("operationprocess", "isprocess").get(0).get(0).isVisible());
        assertTrue(persons.getOperationCells("operationcolumnap", "deleteentry").get(0).get(0).isVisible());
        assertEquals("李四", meetCard.getModel().getEntryEntity("mmeetpsubentry").get(0).getString("mappremperson.name"));

        // Fills the meeting theme and start date, then saves the draft.
        Driver.setValue(motion, "meettheme", "干部会");
        Driver.setValue(motion, "meetstartdate", new Date());
        Driver.operate(motion, "save");
        // After save the motion is in status A, its authorityentry holds the position's org, and
        // it keeps one position card plus a meeting card carrying the outer person.
        DynamicObject saved = Store.loadAll("soecadm_motionpre").get(0);
        assertEquals("A", saved.getString("motionstatus"));
        assertEquals("财务部", saved.getDynamicObjectCollection("authorityentry").get(0).getString("authorg.name"));
        assertEquals(1, saved.getDynamicObjectCollection("soecadm_motionpjcard").size());
        assertEquals("李四", saved.getDynamicObjectCollection("soecadm_motmeetpjcard").get(0)
            .getDynamicObjectCollection("mmeetpsubentry").get(0).getString("mappremperson.name"));

        // presubmit opens the soecadm_motsubcom confirmation form rather than submitting; choosing
        // operate_radio "1" and btn_enter submits, closes the motion and reports success.
        Driver.operate(motion, "presubmit");
        FormView submit = Driver.lastShown(motion);
        assertEquals("soecadm_motsubcom", submit.getEntityId());
        assertTrue(submit.isVisible("radioapprem"));
        Driver.setValue(submit, "operate_radio", "1");
        Driver.operate(submit, "btn_enter");

        assertTrue(motion.isClosed());
        assertEquals("success: 提交成功。", Driver.lastMessage(motion));
        DynamicObject submitted = Store.load("soecadm_motionpre", saved.getPkValue());
        // Submission sets both bill and motion status to B and creates a recommendation bill
        // pointing back by motionid, with the org, position and outer person copied onto its
        // result card.
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals("B", submitted.getString("motionstatus"));
        DynamicObject demRec = Store.loadAll("soecadm_demrecpre").get(0);
        assertEquals(submitted.getPkValue(), demRec.get("motionid"));
        assertEquals("财务部", demRec.getDynamicObjectCollection("authorityentry").get(0).getString("authorg.name"));
        assertEquals("财务经理", demRec.getDynamicObjectCollection("soecadm_recrescard").get(0).getString("rposition.name"));
        assertEquals("李四", demRec.getDynamicObjectCollection("soecadm_recrescard").get(0)
            .getDynamicObjectCollection("rrecsubentry").get(0).getString("rappremperson.name"));
    }

    @Test
    public void standardPositionCardOffersOnlyTheOrgsHoldingIt() {
        // A standard position plus a finance position of that standard; the second org, 人事部, holds
        // no position of it.
        Object std = Driver.seed("hbpm_stposition", map("name", "会计", "number", "S1", "enable", "1")).getPkValue();
        Object position = seedPosition("财务部", "会计岗");
        Driver.seed("haos_adminorghr", map("name", "人事部", "number", "人事部"));
        // Sets each org's adminorg to its own id before the check.
        for (DynamicObject org : Store.loadAll("haos_adminorghr")) {
            org.set("adminorg", org.getPkValue());
            Store.save(org);
        }
        DynamicObject p = Store.load("hbpm_positionhr", position);
        p.set("stdposition", std);
        Store.save(p);
        FormView motion = Driver.open("soecadm_motionpre");
        // addstposition picks standard positions, so the card starts without an org; its
        // addadminorg picker must offer only the finance org.
        Driver.click(motion, "addstposition");
        ListView stPicker = (ListView) Driver.lastShown(motion);
        Driver.select(stPicker, std);
        Driver.click(stPicker, "btnok");
        FormView card = card(motion, "cache_child_view", 0);
        Driver.click(card, "addadminorg");
        List<DynamicObject> offered = ((ListView) Driver.lastShown(card)).getRows();
        assertEquals(1, offered.size());
        assertEquals("财务部", offered.get(0).getString("name"));
    }
}
