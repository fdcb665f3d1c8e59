/*
 * Checks the motion list, opening a motion from it, and the motion data rule, all through the host
 * Driver with MotionPreFormTest's USER as current user. removalMotion and positionMotion save
 * motions straight through Store, one kind with removal persons and one with a meeting position
 * card. The list's person-or-position column can then be checked for each kind. Link clicks open
 * the bill in view or edit mode depending on permission, or the motion view form when the motion
 * is done. The data-rule test also opens bills through BillShowParameter to compare form rights
 * with list filtering.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** P2 the motion list and its person column, P3 the motion's data permission, P5 the motion view. */
public class MotionPreListTest {
    /**
     * Same user id as the form test, so grants and rules apply to one user.
     */
    private static final long USER = MotionPreFormTest.USER;

    @BeforeEach
    public void setUp() {
        Driver.reset();
        PermissionServiceHelper.clear();
        RequestContext.get().setCurrUserId(USER);
    }

    /** A removal motion of the persons (by their position relation's name). */
    static DynamicObject removalMotion(String billNo, String... persons) {
        DynamicObject motion = Store.newObject("soecadm_motionpre");
        motion.set("billno", billNo);
        // Motion type "2" with one mmotionrentry row per name, each holding a freshly seeded
        // position relation named after the person; no names gives no rows.
        motion.set("motiontype", "2");
        for (String name : persons) {
            DynamicObject rel = Driver.seed("hrpi_empposorgrel", MotionPreFormTest.map("name", name));
            motion.getDynamicObjectCollection("mmotionrentry").addNew().set("mempposrel", rel);
        }
        Store.save(motion);
        return motion;
    }

    /** An appointment motion with a meeting card of a position of an organization. */
    static DynamicObject positionMotion(String billNo, String org, String position) {
        // Seeds the org and position, then puts them on a meeting card with mode "1"; madminorg is
        // read through the mposition reference, so mposition must be set first.
        Object positionId = MotionPreFormTest.seedPosition(org, position);
        DynamicObject motion = Store.newObject("soecadm_motionpre");
        motion.set("billno", billNo);
        DynamicObject card = motion.getDynamicObjectCollection("soecadm_motmeetpjcard").addNew();
        card.set("mmotiontypemode", "1");
        card.set("mposition", positionId);
        card.set("madminorg", card.getDynamicObject("mposition").get("adminorg"));
        Store.save(motion);
        return motion;
    }

    @Test
    public void listShowsPersonsOrPositionsAndOpensTheMotionByStatusAndPermission() {
        DynamicObject removal = removalMotion("DY-1", "张三", "李四");
        DynamicObject appointment = positionMotion("DY-2", "财务部", "财务经理");
        ListView list = Driver.openList("soecadm_motionpre");
        Map<Object, Object> column = list.getCells("billno", "motionpjorperson").stream()
            .collect(Collectors.toMap(row -> row.get("billno"), row -> row.get("motionpjorperson")));
        // Removal motions list their persons joined by a full-width comma; appointment motions
        // show "org：position".
        assertEquals("张三，李四", column.get("DY-1"));
        assertEquals("财务部：财务经理", column.get("DY-2"));

        // With no grant the motion opens read-only, titled 动议 plus the bill number.
        list.hyperLinkClick("billno", removal.getPkValue());
        FormView opened = Driver.lastShown(list);
        assertEquals("soecadm_motionpre", opened.getEntityId());
        assertEquals(OperationStatus.VIEW, opened.getFormShowParameter().getStatus());
        assertEquals("动议-DY-1", opened.getTitle());

        // After the grant the next link opens in edit mode, yet the new operation still fails with
        // the no-licence error.
        PermissionServiceHelper.grant(USER, "soecadm_motionpre", "4715a0df000000ac");
        list.hyperLinkClick("billno", appointment.getPkValue());
        assertEquals(OperationStatus.EDIT, Driver.lastShown(list).getFormShowParameter().getStatus());

        Driver.operate(list, "new");
        assertEquals("error: 没有可用的许可，请联系管理员。", Driver.lastMessage(list));
    }

    @Test
    public void doneMotionOpensItsViewWithTheMotionAndItsTrack() {
        // Status C makes the link open the motion view form instead of the bill.
        DynamicObject motion = positionMotion("DY-3", "财务部", "财务经理");
        motion.set("motionstatus", "C");
        Store.save(motion);
        ListView list = Driver.openList("soecadm_motionpre");
        list.hyperLinkClick("billno", motion.getPkValue());
        FormView view = Driver.lastShown(list);
        assertEquals("soecadm_motionpre_view", view.getEntityId());
        // The view hosts two child forms in this order: the bill, read-only with its toolbar
        // hidden, then the track form; the motion info tab is active.
        FormView bill = view.getShownForms().get(0);
        FormView track = view.getShownForms().get(1);
        assertEquals(motion.getPkValue(), bill.getModel().getPKValue());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertFalse(bill.isVisible("toolbarap"));
        assertEquals("soecadm_motpretrack", track.getEntityId());
        assertEquals("tabmotioninfo", ((kd.bos.form.control.Control) view.getControl("tabap")).getState().get("activeTab"));
        Driver.operate(view, "close");
        assertTrue(view.isClosed());
    }

    @Test
    public void dataRuleAlsoPassesMotionsWithoutAuthorizedOrgsAndHidesOthersDrafts() {
        DynamicObject org = Driver.seed("haos_adminorghr", MotionPreFormTest.map("name", "财务部"));
        DynamicObject other = Driver.seed("haos_adminorghr", MotionPreFormTest.map("name", "人事部"));
        // Three motions: one with no orgs, one with another org and status B, and one in the
        // rule's org but last modified by user 2002.
        DynamicObject mine = removalMotion("DY-1");
        DynamicObject outside = removalMotion("DY-2");
        outside.getDynamicObjectCollection("authorityentry").addNew().set("authorg", other);
        outside.set("motionstatus", "B");
        Store.save(outside);
        DynamicObject inside = removalMotion("DY-3");
        inside.getDynamicObjectCollection("authorityentry").addNew().set("authorg", org);
        inside.set("modifier", 2002L);
        Store.save(inside);
        PermissionServiceHelper.setDataRule(USER, "soecadm_motionpre",
            new QFilter("authorityentry.authorg", "in", java.util.Collections.singletonList(org.getPkValue())));

        ListView list = Driver.openList("soecadm_motionpre");
        List<Object> shown = list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Only the motion without orgs lists: outside fails the org rule, and inside matches the
        // org but is held back as another user's draft.
        assertEquals(java.util.Collections.singletonList(mine.getPkValue()), shown);

        // Opens bills directly in edit mode: the motion without orgs has rights and the outside
        // one does not.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("soecadm_motionpre");
        p.setPkId(mine.getPkValue());
        p.setStatus(OperationStatus.EDIT);
        FormView bill = Driver.open(p);
        assertTrue(bill.getFormShowParameter().isHasRight());
        p = new BillShowParameter();
        p.setFormId("soecadm_motionpre");
        p.setPkId(outside.getPkValue());
        p.setStatus(OperationStatus.EDIT);
        assertFalse(Driver.open(p).getFormShowParameter().isHasRight());
    }
}
