/*
 * These tests cover the discussion decision bill and its reminder. Registrations and decisions are
 * built straight in the Store, with meetings dated a number of days back. Finishing, on the bill
 * or from the list, takes the final decision from the latest meeting, sets status "2" and opens
 * the reminder form. That form lists only qualifying bills and messages the system user of each
 * chosen person. Other tests cover recording one or several decisions through input forms, the
 * count rules that reset refused values, refusing a repeated meeting time, and copying a changed
 * post into the person position on save.
 */
package kd.sihc.soecadm.formplugin.web.discdeci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** K1 the discussion decision bill and list, K2 recording decisions, K3 the removal reminder. */
public class DiscDeciTest {
    /**
     * 24L makes the product a long; this is one day in milliseconds, used to date meetings back.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    /**
     * Keys and values alternate, so the array must have an even length with String keys.
     */
    private static Map<String, Object> values(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /** A cross-authority registration still without a record, its main post at 总公司 / 财务部. */
    private static DynamicObject registration() {
        DynamicObject reg = Store.newObject("soecadm_appremreg");
        reg.set("appremstatus", "A");
        reg.set("isacrpersonnel", "1");
        reg.set("isaddrecord", false);
        DynamicObject row = reg.getDynamicObjectCollection("ientryentity").addNew();
        row.set("isimainpost", "1");
        row.set("icompany", Driver.seed("haos_adminorghr", values("name", "总公司")).getPkValue());
        row.set("iorg", Driver.seed("haos_adminorghr", values("name", "财务部")).getPkValue());
        Store.save(reg);
        return reg;
    }

    /** A pending decision with meetings given as (days ago, decision) pairs. */
    private static DynamicObject bill(String name, Object... meetings) {
        DynamicObject bill = Store.newObject("soecadm_discdeci");
        // Each bill gets its own registration, so tests can change one bill's registration without
        // touching the others.
        bill.set("appremregid", registration().getPkValue());
        bill.set("fullname", name);
        bill.set("fullnumber", "NO-" + name);
        bill.set("createtime", new Date());
        // Meetings come in (Integer days ago, decision) pairs; a value that is not an Integer
        // throws ClassCastException. The topic uses the even index i, so the first meeting is
        // "会议0" and the second "会议2".
        for (int i = 0; i < meetings.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("meettopic", "会议" + i);
            // Only whole days are subtracted, so each meeting keeps the current hour and minute.
            row.set("meettime", new Date(System.currentTimeMillis() - (Integer) meetings[i] * DAY));
            row.set("decision", meetings[i + 1]);
        }
        Store.save(bill);
        // The bill is reloaded so the caller holds the stored state with its key and rows.
        return Store.load("soecadm_discdeci", bill.getPkValue());
    }

    /** The same day as the date, at another hour. */
    private static Date otherHour(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The hour moves to 20 if it was before noon, else to 8, so it always differs while the
        // date, minutes and seconds stay. For example, 09:15 becomes 20:15 on the same day.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) < 12 ? 20 : 8);
        return calendar.getTime();
    }

    private static String finalDecision(DynamicObject bill) {
        // Reads from a fresh load, not from the caller's object, so it sees what an operation
        // stored.
        return Store.load("soecadm_discdeci", bill.getPkValue()).getString("finaldecision");
    }

    @Test
    public void billFinishesWithLatestDecisionAndSendsReminder() {
        // Meetings are 10 days ago with "3" and 2 days ago with "1". The latest one's "1" becomes
        // the final decision, and the older one is row 0.
        DynamicObject bill = bill("张三", 10, "3", 2, "1");
        FormView view = Driver.openBill("soecadm_discdeci", bill.getPkValue());
        assertEquals("讨论决定-张三", view.getFormShowParameter().getCaption());
        assertEquals("会议0", view.getModel().getValue("meetnum", 0));
        assertTrue(((CardEntry) view.getControl("entryentity")).isChildVisible(0, "lbl_delete"));
        // The post-change panel stays hidden because this bill has no apostpattern.
        assertFalse(view.isVisible("flexpanelap12"));

        Driver.setValue(view, "duenum", 9, 0);
        // Setting the actual count fills the row's agree count with 8 while that row has no votes
        // yet.
        Driver.setValue(view, "actualnum", 8, 0);
        assertEquals(8, view.getModel().getValue("agreenum", 0));
        // the user's own counts right after the filled-in one stay
        Driver.setValue(view, "agreenum", 6, 0);
        Driver.setValue(view, "disagreenum", 2, 0);
        Driver.operate(view, "finish");

        DynamicObject stored = Store.load("soecadm_discdeci", bill.getPkValue());
        assertEquals("2", stored.getString("activitystatus"));
        assertEquals("1", stored.getString("finaldecision"));
        assertEquals(6, stored.getDynamicObjectCollection("entryentity").get(0).getInt("agreenum"));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());

        // K3: the reminder form lists the decision; the chosen person's user gets the message
        FormView msg = Driver.lastShown(view);
        assertEquals("soecadm_senddismissdmsg", msg.getFormId());
        assertEquals("张三", msg.getModel().getValue("name", 0));
        DynamicObject user = Driver.seed("bos_user", values("name", "李经理"));
        DynamicObject person = Driver.seed("hrpi_person", values("name", "李经理", "user", user.getPkValue()));
        DynamicObject employee = Driver.seed("hrpi_employee", values("person", person.getPkValue()));
        // a person with no system user gets no message
        DynamicObject noUser = Driver.seed("hrpi_employee", values("person",
            Driver.seed("hrpi_person", values("name", "周八")).getPkValue()));
        // Two employees are picked, but only the one whose person has a user gets a message. The
        // content joins company, org, name and number.
        Driver.pickF7(msg, "personfield", 0, employee.getPkValue(), noUser.getPkValue());
        Driver.operate(msg, "ok");

        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size());
        assertEquals("可发起总公司财务部张三（NO-张三）的免职登记。", sent.get(0).getContent());
        assertEquals(Collections.singletonList(user.getPkValue()), sent.get(0).getUserIds());
        assertTrue(msg.isClosed());
        assertEquals("success: 免职提醒发送成功。", Driver.lastMessage(view));
    }

    @Test
    public void countsAreKeptConsistent() {
        DynamicObject bill = bill("张三", 2, "1");
        FormView view = Driver.openBill("soecadm_discdeci", bill.getPkValue());
        // With a single meeting row the delete label is hidden, unlike the two-row bill above.
        assertFalse(((CardEntry) view.getControl("entryentity")).isChildVisible(0, "lbl_delete"));
        Driver.operate(view, "newmeetentry");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // The recorded meeting moved to index 1, so the new row is inserted at the top.
        assertEquals("会议0", view.getModel().getValue("meettopic", 1));
        // another hour of the recorded meeting's day is another meeting; its very time is refused
        Date recorded = bill.getDynamicObjectCollection("entryentity").get(0).getDate("meettime");
        Driver.setValue(view, "meettime", otherHour(recorded), 0);
        assertNotNull(view.getModel().getValue("meettime", 0));
        Driver.setValue(view, "meettime", recorded, 0);
        assertEquals("error: 会议日期与历史会议日期重复。", Driver.lastMessage(view));
        assertNull(view.getModel().getValue("meettime", 0));
        Driver.setValue(view, "duenum", 5, 0);
        Driver.setValue(view, "actualnum", 6, 0);
        assertEquals("error: 应到人数必须大于或等于实到人数。", Driver.lastMessage(view));
        assertEquals(0, view.getModel().getValue("actualnum", 0));
        // An actual count of 4 fills agree with 4. Two abstentions alone stay under 5, so the
        // refusal adds them to that agree count: 4 + 2 = 6 > 5, and the value is reset to 0.
        Driver.setValue(view, "actualnum", 4, 0);
        Driver.setValue(view, "deferrednum", 2, 0);
        assertEquals("error: 应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", Driver.lastMessage(view));
        assertEquals(0, view.getModel().getValue("deferrednum", 0));
        // a finish right after a refused count is not run
        Driver.operate(view, "finish");
        // Status stays "0", so the refused count also stopped the finish.
        assertEquals("0", Store.load("soecadm_discdeci", bill.getPkValue()).getString("activitystatus"));

        // a meeting at the time of a recorded one is refused, not one at another hour of its day
        ListView list = Driver.openList("soecadm_discdeci");
        Driver.select(list, bill.getPkValue());
        Driver.operate(list, "inputdiscdeci");
        // The single input form applies the same rule: an exact recorded time is refused and
        // cleared, another hour of that day is accepted.
        FormView single = Driver.lastShown(list);
        Driver.setValue(single, "meettime", otherHour(recorded));
        assertNotNull(single.getModel().getValue("meettime"));
        Driver.setValue(single, "meettime", recorded);
        assertEquals("error: 会议日期与历史会议日期重复。", Driver.lastMessage(single));
        assertNull(single.getModel().getValue("meettime"));
    }

    @Test
    public void changedPostIsCopiedToThePersonPositionOnSave() {
        DynamicObject bill = bill("张三", 2, "1");
        bill.set("apostpattern", "1");
        // The change row and the position row carry the same id, 55. That shared id is how the
        // save finds which position row to update.
        bill.getDynamicObjectCollection("naentryentity").addNew().set("naentityid", 55L);
        bill.getDynamicObjectCollection("perpositionentity").addNew().set("instanceid", 55L);
        Store.save(bill);
        DynamicObject corp = Driver.seed("haos_adminorghr", values("name", "总公司"));
        DynamicObject dept = Driver.seed("haos_adminorghr", values("name", "财务部", "company", corp.getPkValue()));
        FormView view = Driver.openBill("soecadm_discdeci", bill.getPkValue());
        assertTrue(view.isVisible("flexpanelap12"));
        assertTrue(view.isVisible("naposition"));
        assertFalse(view.isVisible("najob"));
        // with no org chosen yet the standard position picker still opens
        assertTrue(Driver.pickF7(view, "nastposition", 0));

        assertTrue(Driver.pickF7(view, "naorg", 0, dept.getPkValue()));
        // Picking the department fills the company from the department's own company field.
        assertEquals(corp.getPkValue(), ((DynamicObject) view.getModel().getValue("nacompany", 0)).getPkValue());
        Driver.operate(view, "save");
        DynamicObject position = Store.load("soecadm_discdeci", bill.getPkValue())
            .getDynamicObjectCollection("perpositionentity").get(0);
        assertEquals(dept.getPkValue(), position.getDynamicObject("adminorg").getPkValue());
        assertEquals(corp.getPkValue(), position.getDynamicObject("company").getPkValue());
        // Save copies the org, the company and the post pattern into the matched position row.
        assertEquals("1", position.getString("postpattern"));
    }

    @Test
    public void listFinishesOnlyBillsNotDeferred() {
        DynamicObject deferred = bill("甲", 1, "3");
        // A bill whose stored final decision is "3" is refused by the list finish with a single
        // message, and keeps status "0".
        deferred.set("finaldecision", "3");
        Store.save(deferred);
        DynamicObject agreed = bill("乙", 1, "1");
        ListView list = Driver.openList("soecadm_discdeci");
        Driver.select(list, deferred.getPkValue());
        Driver.operate(list, "finish");
        assertEquals(1, Driver.messages(list).size(), Driver.messages(list).toString());
        assertTrue(Driver.lastMessage(list).contains("最近一次会议决议为“缓议”，无法完成。"), Driver.lastMessage(list));
        assertEquals("0", Store.load("soecadm_discdeci", deferred.getPkValue()).getString("activitystatus"));

        DynamicObject stored = Store.load("soecadm_discdeci", agreed.getPkValue());
        stored.set("finaldecision", "1");
        Store.save(stored);
        Driver.select(list, deferred.getPkValue(), agreed.getPkValue());
        Driver.operate(list, "finish");
        // the refusal shows once, in the finish's own result
        assertEquals(2, Driver.messages(list).size(), Driver.messages(list).toString());
        assertEquals("0", Store.load("soecadm_discdeci", deferred.getPkValue()).getString("activitystatus"));
        assertEquals("2", Store.load("soecadm_discdeci", agreed.getPkValue()).getString("activitystatus"));
        assertEquals("soecadm_senddismissdmsg", Driver.lastShown(list).getFormId());
        // a pending bill shows no final decision in the list
        Map<String, Object> shown = new HashMap<>();
        list.getCells("fullname", "finaldecision").forEach(row -> shown.put((String) row.get("fullname"), row.get("finaldecision")));
        assertEquals("1", shown.get("乙"));
        // The pending bill shows null although its stored final decision is "3", so the list hides
        // final decisions of pending bills.
        assertNull(shown.get("甲"));
    }

    @Test
    public void reminderOnlyForAgreedCrossAuthorityRemovalsWithoutRecord() {
        DynamicObject agreed = bill("甲", 1, "1");
        DynamicObject refused = bill("乙", 1, "2");
        DynamicObject local = bill("丙", 1, "1");
        for (DynamicObject b : new DynamicObject[] {agreed, refused, local}) {
            DynamicObject stored = Store.load("soecadm_discdeci", b.getPkValue());
            // Each final decision is copied from the bill's only meeting.
            stored.set("finaldecision", stored.getDynamicObjectCollection("entryentity").get(0).get("decision"));
            Store.save(stored);
        }
        DynamicObject localReg = Store.load("soecadm_appremreg", local.get("appremregid"));
        localReg.set("isacrpersonnel", "0");
        Store.save(localReg);
        ListView list = Driver.openList("soecadm_discdeci");
        Driver.select(list, agreed.getPkValue(), refused.getPkValue(), local.getPkValue());
        Driver.operate(list, "finish");
        FormView msg = Driver.lastShown(list);
        // Of the three finished bills, the reminder lists only the one with decision "1" whose
        // registration is cross-authority. The refused one and the local one are left out.
        assertEquals(1, msg.getModel().getEntryRowCount("entryentity"));
        assertEquals("甲", msg.getModel().getValue("name", 0));

        // the registration got its record meanwhile: nothing is sent
        DynamicObject reg = Store.load("soecadm_appremreg", agreed.get("appremregid"));
        // The record flag is set after the form was filled, and ok still sends nothing. The check
        // is repeated at send time, and the form closes anyway.
        reg.set("isaddrecord", true);
        Store.save(reg);
        Driver.operate(msg, "ok");
        assertTrue(MessageCenterServiceHelper.getSentMessages().isEmpty());
        assertTrue(msg.isClosed());
    }

    @Test
    public void oneDecisionIsRecordedFromTheList() {
        DynamicObject bill = bill("张三", 5, "2");
        ListView list = Driver.openList("soecadm_discdeci");
        Driver.select(list, bill.getPkValue());
        Driver.operate(list, "inputdiscdeci");
        FormView single = Driver.lastShown(list);
        assertEquals("soecadm_inputdeci_single", single.getFormId());
        // the counts start at 0
        assertEquals(0, single.getModel().getValue("duenum"));
        Driver.setValue(single, "meettopic", "常委会");
        Driver.setValue(single, "meettime", new Date());
        Driver.setValue(single, "duenum", 7);
        Driver.setValue(single, "actualnum", 7);
        Driver.setValue(single, "decision", "1");
        Driver.operate(single, "finish");

        DynamicObject stored = Store.load("soecadm_discdeci", bill.getPkValue());
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        // the new meeting comes first
        DynamicObject added = rows.get(0);
        assertEquals("常委会", added.getString("meettopic"));
        assertEquals(7, added.getInt("agreenum"));
        // The new meeting, inserted first, is the latest, so its "1" wins over the older "2".
        assertEquals("1", stored.getString("finaldecision"));
        assertEquals("2", stored.getString("activitystatus"));
        assertTrue(Driver.messages(list).contains("success: 讨论决定已完成。"), Driver.messages(list).toString());
        assertEquals("soecadm_senddismissdmsg", Driver.lastShown(list).getFormId());

        // the finished decision is refused by name and opens no page
        Driver.select(list, bill.getPkValue());
        Driver.operate(list, "inputdiscdeci");
        assertEquals("error: 张三：仅待处理的单据允许录入讨论决定。", Driver.lastMessage(list));
        // The last shown page is unchanged, so the refused input opened nothing new.
        assertEquals("soecadm_senddismissdmsg", Driver.lastShown(list).getFormId());
    }

    @Test
    public void onlyDecisionsThatPassTheCheckAreOpenedForInput() {
        DynamicObject finished = bill("甲", 1, "1");
        finished.set("activitystatus", "2");
        Store.save(finished);
        DynamicObject pending = bill("乙");
        ListView list = Driver.openList("soecadm_discdeci");
        Driver.select(list, finished.getPkValue(), pending.getPkValue());
        Driver.operate(list, "inputdiscdeci");
        FormView single = Driver.lastShown(list);
        assertEquals("soecadm_inputdeci_single", single.getFormId());
        // Only the pending bill passes, so the single form is used rather than the multi form, and
        // it gets that bill's key under "singe_id".
        assertEquals(pending.getPkValue(), single.getFormShowParameter().getCustomParam("singe_id"));
    }

    @Test
    public void severalDecisionsAreRecordedTogether() {
        DynamicObject first = bill("甲");
        DynamicObject second = bill("乙", 2, "1");
        ListView list = Driver.openList("soecadm_discdeci");
        Driver.select(list, first.getPkValue(), second.getPkValue());
        Driver.operate(list, "inputdiscdeci");
        FormView multi = Driver.lastShown(list);
        assertEquals("soecadm_inputdeci_multi", multi.getFormId());
        assertEquals(2, multi.getModel().getEntryRowCount("entryentity"));
        DynamicObject third = bill("丙");
        Driver.operate(multi, "newentry");
        ListView picker = (ListView) Driver.lastShown(multi);
        // The picker lists one row: the bill created after the form opened, not the two already in
        // the entry.
        assertEquals(1, picker.getRows().size());
        Driver.select(picker, third.getPkValue());
        Driver.click(picker, "btnok");
        assertEquals(3, multi.getModel().getEntryRowCount("entryentity"));
        Driver.selectEntryRows(multi, "entryentity", 2);
        Driver.operate(multi, "deleteentry");
        assertEquals(2, multi.getModel().getEntryRowCount("entryentity"));

        Driver.setValue(multi, "meettopic", "党委会");
        // Topic and time are header values for all rows. Another hour of a bill's recorded meeting
        // is accepted.
        Driver.setValue(multi, "meettime", otherHour(second.getDynamicObjectCollection("entryentity").get(0).getDate("meettime")));
        assertNotNull(multi.getModel().getValue("meettime"));
        Driver.setValue(multi, "meettime", new Date());
        Driver.setValue(multi, "duenum", 9);
        Driver.setValue(multi, "actualnum", 9);
        // rows come newest first; 甲 and 乙 may share a creation time
        int ra = "甲".equals(multi.getModel().getValue("fullname", 0)) ? 0 : 1;
        // 6 + 3 fills the actual 9 on the first bill's row; the other row agrees 9 of 9.
        Driver.setValue(multi, "agreenum", 6, ra);
        Driver.setValue(multi, "disagreenum", 3, ra);
        Driver.setValue(multi, "agreenum", 9, 1 - ra);
        Driver.setValue(multi, "decision", "2", ra);
        Driver.operate(multi, "save");

        DynamicObject a = Store.load("soecadm_discdeci", first.getPkValue());
        DynamicObject b = Store.load("soecadm_discdeci", second.getPkValue());
        // Save stores the new meeting rows but does not finish, so status stays "0".
        assertEquals("0", a.getString("activitystatus"));
        assertEquals(3, rowOf(multi, a).getInt("disagreenum"));
        assertEquals("党委会", b.getDynamicObjectCollection("entryentity").get(0).getString("meettopic"));
        assertEquals("2", rowOf(multi, a).getString("decision"));
        assertEquals("success: 保存成功。", Driver.lastMessage(list));

        // a row's votes above the actual count are refused
        Driver.setValue(multi, "disagreenum", 4, 0);
        assertEquals("error: 实到人数必须大于或等于同意人数和不同意人数的总和。", Driver.lastMessage(multi));
    }

    @Test
    public void actualCountFillsTheAgreeCountOfRowsWithoutVotes() {
        DynamicObject first = bill("甲");
        DynamicObject second = bill("乙");
        ListView list = Driver.openList("soecadm_discdeci");
        Driver.select(list, first.getPkValue(), second.getPkValue());
        Driver.operate(list, "inputdiscdeci");
        FormView multi = Driver.lastShown(list);
        Driver.setValue(multi, "duenum", 9);
        Driver.setValue(multi, "actualnum", 9);
        // Rows without votes take the actual count as their agree count.
        assertEquals(9, multi.getModel().getValue("agreenum", 0));
        assertEquals(9, multi.getModel().getValue("agreenum", 1));
        // a row with votes keeps them when the actual count changes
        Driver.setValue(multi, "agreenum", 5, 0);
        Driver.setValue(multi, "disagreenum", 3, 0);
        Driver.setValue(multi, "agreenum", null, 1);
        // Row 0 has votes and keeps 5/3; row 1's agree was cleared to null, so it takes the new 8.
        Driver.setValue(multi, "actualnum", 8);
        assertEquals(5, multi.getModel().getValue("agreenum", 0));
        assertEquals(3, multi.getModel().getValue("disagreenum", 0));
        assertEquals(8, multi.getModel().getValue("agreenum", 1));
    }

    /**
     * Returns the bill's first meeting row. After a save that is the newly recorded meeting, since
     * new meetings go first.
     */
    private static DynamicObject rowOf(FormView multi, DynamicObject bill) {
        return bill.getDynamicObjectCollection("entryentity").get(0);
    }
}
