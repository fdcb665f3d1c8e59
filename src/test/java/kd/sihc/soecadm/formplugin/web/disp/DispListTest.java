/*
 * Exercises the dispatch list host and the batch list. setUp makes me the current user and turns
 * sign-off on with OA off. batch() stores batches with a given status pair and modifier, and
 * savedWith() ties a waiting row of a registration to a batch by saving it as a chosen user. The
 * tab host, opened with a registration id, shows its waiting rows first and lists batches on a
 * second tab. The other tests drive the batch list's operation column, bill opening and discard
 * with reason.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class DispListTest {
    /**
     * me is the current user throughout, except while savedWith saves as another user; other is
     * the second user.
     */
    long org;
    long me;
    long other;

    static long seed(String entity, Object... kv) {
        return DispTest.seed(entity, kv);
    }

    @BeforeEach
    void setUp() {
        Driver.reset();
        // Clear the request context before seeding, then make me current so modifier-based listing
        // compares against a known user.
        RequestContext.set(null);
        me = seed("bos_user", "number", "U7", "name", "me");
        other = seed("bos_user", "number", "U8", "name", "other");
        RequestContext.get().setCurrUserId(me);
        // Sign-off on, OA off: the list host shows the plain batch tab and hides the OA one.
        seed("soebs_sihcconfig", "outmsgexam", true, "outmsgoa", false);
        org = seed("bos_org", "number", "O1", "name", "集团");
    }

    long batch(String dispBillStatus, String billStatus, long modifier, Object... kv) {
        // The required fields come first and the extra key-value pairs are appended after them.
        // The number carries both statuses, so C and C give FW-CC.
        Object[] base = {"org", org, "dispbillstatus", dispBillStatus, "billstatus", billStatus, "modifier", modifier,
            "dispbatchnumber", "FW-" + dispBillStatus + billStatus};
        Object[] all = Arrays.copyOf(base, base.length + kv.length);
        System.arraycopy(kv, 0, all, base.length, kv.length);
        return seed("soecadm_dispbatch", all);
    }

    /** A waiting person of the registration put into the batch, which the user saves from its form. */
    long savedWith(long batch, long user, long reg) {
        long wait = seed("soecadm_waitdisp", "org", org, "appremregid", reg, "activitystatus", "0");
        DynamicObject b = Store.load("soecadm_dispbatch", batch);
        // The entry is added straight in the store, and then the form's save runs as user. me is
        // restored afterwards so the rest of the test runs as me.
        b.getDynamicObjectCollection("dispbatchapprem").addNew().set("waitdisp", wait);
        Store.save(b);
        RequestContext.get().setCurrUserId(user);
        Driver.operate(Driver.openBill("soecadm_dispbatchnooa", batch), "save");
        RequestContext.get().setCurrUserId(me);
        return wait;
    }

    @Test
    void tabsShowARegistrationsWaitingRowsAndBatchesWithReasons() {
        long reg = seed("soecadm_appremreg", "appremtype", "1");
        long done = batch("E", "C", other, "disablereason", "人选调整");
        long draftOfOther = batch("A", "A", other);
        long draftOfMine = batch("A", "A", me);
        long unrelated = batch("C", "C", other);
        // Four waiting rows carry reg: three saved into batches and one with activity status 3.
        // One more sits under registration 99.
        long w1 = savedWith(done, other, reg);
        savedWith(draftOfOther, other, reg);
        savedWith(draftOfMine, me, reg);
        seed("soecadm_waitdisp", "org", org, "appremregid", reg, "activitystatus", "3");
        savedWith(unrelated, other, 99L);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_displist");
        p.setCustomParam("appremregid", reg);
        p.setCustomParam("org", org);
        FormView tabs = Driver.open(p);
        assertTrue(tabs.isVisible("soecadm_dispbatchnooa"));
        assertFalse(tabs.isVisible("soecadm_dispbatchoa"));
        ListView waiting = (ListView) Driver.lastShown(tabs);
        assertEquals("soecadm_waitdisp", waiting.getBillFormId());
        // Only three rows of reg are listed, w1 first, and the org filter defaults to the org
        // passed in.
        assertEquals(3, waiting.getRows().size());
        assertEquals(w1, waiting.getRows().get(0).getPkValue());
        assertEquals(String.valueOf(org), waiting.getFilterColumn("org.id").getDefaultValues().get(0));

        Tab tab = tabs.getControl("tabap");
        tab.activeTab("soecadm_dispbatchnooa");
        ListView batches = (ListView) Driver.lastShown(tabs);
        assertEquals("soecadm_dispbatchnooa", batches.getBillFormId());
        List<Object> shown = batches.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Of the four batches, only the discarded one and my own draft are listed. Another user's
        // draft and the batch under registration 99 are left out.
        assertEquals(Arrays.asList(done, draftOfMine), shown);
        List<Map<String, Object>> cells = batches.getCells("dispbatchnumber", "disablereason");
        assertEquals("人选调整", cells.get(0).get("disablereason"));
        // A batch without a reason shows an empty string, not null.
        assertEquals("", cells.get(1).get("disablereason"));

        tab.activeTab("soecadm_waitdisp");
        // Going back to the first tab reuses both shown lists and refreshes the waiting list once
        // instead of opening a new one.
        assertEquals(2, tabs.getShownForms().size());
        assertEquals(1, waiting.getRefreshCount());
        // closing the list from its toolbar closes the tab host too
        Driver.itemClick(batches, "toolbarap", "close");
        assertTrue(tabs.isClosed());
    }

    @Test
    void aRegistrationWithoutBatchesShowsNoBatch() {
        long reg = seed("soecadm_appremreg", "appremtype", "1");
        // The only batch belongs to registration 99, so the host for reg lists no batch.
        savedWith(batch("C", "C", other), other, 99L);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_displist");
        p.setCustomParam("appremregid", reg);
        FormView tabs = Driver.open(p);
        ((Tab) tabs.getControl("tabap")).activeTab("soecadm_dispbatchnooa");
        assertTrue(((ListView) Driver.lastShown(tabs)).getRows().isEmpty());
    }

    @Test
    void batchesOpenEditableOnlyInTheirEditableStatesAndOfferCompletionWhenWaiting() {
        // Only the waiting batch (C, C) shows completedisp in the operation column; the draft (A,
        // G) does not.
        long waiting = batch("C", "C", me, "outmsgexam", true);
        long draft = batch("A", "G", me, "outmsgexam", true);
        ListView list = Driver.openList("soecadm_dispbatchnooa");
        Map<Object, List<OperationColItem>> ops = list.getOperationCells("operatecol", "completedisp");
        assertTrue(ops.get(waiting).get(0).isVisible());
        assertFalse(ops.get(draft).get(0).isVisible());

        Driver.select(list, waiting);
        // The waiting batch opens in VIEW with its bill number in the title and completedisp
        // shown; the draft opens in EDIT.
        FormView bill = list.showBill(waiting);
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertEquals("拟稿发文申请单-" + Store.load("soecadm_dispbatch", waiting).getString("billno"), bill.getTitle());
        assertTrue(bill.isVisible("completedisp"));
        Driver.select(list, draft);
        assertEquals(OperationStatus.EDIT, list.showBill(draft).getFormShowParameter().getStatus());
    }

    @Test
    void aDiscardedBatchTakesItsReason() {
        long b1 = batch("C", "C", me);
        ListView list = Driver.openList("soecadm_dispbatchnooa");
        Driver.select(list, b1);
        // Discard stores status E at once, before any reason is given, and then opens the reason
        // dialog.
        Driver.operate(list, "customdiscard");
        assertEquals("E", Store.load("soecadm_dispbatch", b1).getString("dispbillstatus"));
        FormView reason = Driver.lastShown(list);
        assertEquals("soecadm_disablereason", reason.getEntityId());
        // 256 characters exceed the 0-255 limit, so OK posts a length error and the dialog stays
        // open. A valid reason closes it and reaches both the stored batch and the list cell.
        Driver.setValue(reason, "disablereason", String.join("", Collections.nCopies(256, "长")));
        Driver.operate(reason, "btnok");
        assertEquals("error: 字段\"原因说明\"输入长度超出限定范围[0-255]。", Driver.lastMessage(reason));
        assertFalse(reason.isClosed());
        Driver.setValue(reason, "disablereason", "人选调整");
        Driver.operate(reason, "btnok");
        assertTrue(reason.isClosed());
        assertEquals("人选调整", Store.load("soecadm_dispbatch", b1).getString("disablereason"));
        assertEquals("人选调整", list.getCells("disablereason").get(0).get("disablereason"));
    }
}
