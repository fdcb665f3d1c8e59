/*
 * Drives the recommendation pre-form through the host driver. seedDemRec saves an org, a position
 * under it, persons and a bill with one result card. cards finds the open child views whose page
 * ids are listed under a page-cache key. Checking demrectypemeet or demrectypetalk opens meeting
 * or talk cards for the result card's candidates. The tests cover the vote rate, which is votes
 * divided by an attendee count to three decimals. They also cover refusing a vote count above the
 * attendee count, confirming before talk cards are cleared, a save refused by a data rule, and
 * completion creating a registration.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** P7 the recommendation pre-form with its meeting, talk and result cards. */
public class DemRecPreFormTest {
    @BeforeEach
    public void setUp() {
        Driver.reset();
        // Permission rules are cleared along with the driver, so the data rule set in one test
        // does not restrict saves in the others.
        PermissionServiceHelper.clear();
        RequestContext.get().setCurrUserId(1001L);
    }

    /** A pushed-down recommendation: one result card of a position with the given persons; its id. */
    static Object seedDemRec(String... persons) {
        // The org, position and persons are saved before the bill so that the card refers to
        // stored objects. Rows are added in the order the names are given, and with no names the
        // card has no candidate rows.
        DynamicObject org = Store.newObject("haos_adminorghr");
        org.set("name", "财务部");
        Store.save(org);
        DynamicObject position = Store.newObject("hbpm_positionhr");
        position.set("name", "财务经理");
        position.set("adminorg", org);
        Store.save(position);
        DynamicObject bill = Store.newObject("soecadm_demrecpre");
        bill.set("billno", "TJ-0001");
        bill.set("motionid", 77L);
        bill.set("motionmethod", "1");
        DynamicObject res = bill.getDynamicObjectCollection("soecadm_recrescard").addNew();
        res.set("rmotiontypemode", "1");
        res.set("rposition", position);
        res.set("radminorg", org);
        res.set("motmeetpj", 88L);
        for (String name : persons) {
            DynamicObject per = Store.newObject("soecs_appremperson");
            per.set("name", name);
            Store.save(per);
            res.getDynamicObjectCollection("rrecsubentry").addNew().set("rappremperson", per);
        }
        Store.save(bill);
        return bill.getPkValue();
    }

    /** The open child cards of the form that a cache key keeps. */
    static List<FormView> cards(FormView form, String cacheKey) {
        // A shown view counts only if it is open and its page id appears as a substring of the
        // cached value. If the key is absent nothing is collected, and the list keeps the order of
        // getShownForms.
        List<FormView> cards = new ArrayList<>();
        for (FormView shown : form.getShownForms()) {
            String cache = form.getPageCache().get(cacheKey);
            if (!shown.isClosed() && cache != null && cache.contains(shown.getPageId())) {
                cards.add(shown);
            }
        }
        return cards;
    }

    @Test
    public void meetingRecommendationRatesAreComputedSavedAndCompletionPushesToRegistration() {
        Object pk = seedDemRec("张三");
        FormView form = Driver.openBill("soecadm_demrecpre", pk);
        // The result card exists as soon as the bill opens, while meetflex stays hidden until
        // demrectypemeet is checked.
        FormView res = cards(form, "cache_decrecr_child_view").get(0);
        assertEquals("张三", res.getModel().getEntryEntity("rrecsubentry").get(0).getString("rappremperson.name"));
        assertFalse(form.isVisible("meetflex"));

        Driver.setValue(form, "demrectypemeet", true);
        assertTrue(form.isVisible("meetflex"));
        FormView meet = cards(form, "cache_decrecm_child_view").get(0);
        assertEquals("张三", meet.getModel().getEntryEntity("mrecsubentry").get(0).getString("mappremperson.name"));

        // Worked rate: 7 votes over 9 attendees is 0.777…, stored as 0.778. Raising attendees to
        // 10 on the parent form recomputes the card's rate as 0.700, so the rate follows the
        // form's count.
        Driver.setValue(form, "meetingpernum", 9);
        Driver.setValue(meet, "meetingrecnum", 7, 0);
        assertEquals(new BigDecimal("0.778"), meet.getModel().getValue("meetingrecper", 0));
        Driver.setValue(form, "meetingpernum", 10);
        assertEquals(new BigDecimal("0.700"), meet.getModel().getValue("meetingrecper", 0));

        Driver.setValue(res, "conclusion", "1", 0);
        Driver.operate(form, "save");
        DynamicObject saved = Store.load("soecadm_demrecpre", pk);
        assertEquals(7, saved.getDynamicObjectCollection("soecadm_meetrecpjcard").get(0)
            .getDynamicObjectCollection("mrecsubentry").get(0).getInt("meetingrecnum"));
        assertEquals("1", saved.getDynamicObjectCollection("soecadm_recrescard").get(0)
            .getDynamicObjectCollection("rrecsubentry").get(0).getString("conclusion"));

        // Completion sets demrecstatus to C and billstatus to B. It also creates an appremreg for
        // the candidate whose motionpre id is the bill's motionid, 77.
        Driver.operate(form, "btn_compl");
        DynamicObject done = Store.load("soecadm_demrecpre", pk);
        assertEquals("C", done.getString("demrecstatus"));
        assertEquals("B", done.getString("billstatus"));
        DynamicObject reg = Store.loadAll("soecadm_appremreg").get(0);
        assertEquals("张三", reg.getString("appremper.name"));
        assertEquals(77L, reg.getLong("motionpre.id"));
    }

    @Test
    public void moreVotesThanAttendeesAreRefusedAndTheNextSaveIsStopped() {
        Object pk = seedDemRec("张三");
        FormView form = Driver.openBill("soecadm_demrecpre", pk);
        Driver.setValue(form, "demrectypemeet", true);
        FormView meet = cards(form, "cache_decrecm_child_view").get(0);
        Driver.setValue(form, "meetingpernum", 9);
        // 10 votes against 9 attendees is refused: the vote cell goes back to 0 and the error is
        // shown on the meeting card.
        Driver.setValue(meet, "meetingrecnum", 10, 0);
        assertEquals(0, meet.getModel().getValue("meetingrecnum", 0));
        assertEquals("error: 参会人数需大于等于会议推荐得票数。", Driver.lastMessage(meet));

        Driver.setValue(meet, "meetingrecnum", 7, 0);
        // Lowering attendees to 5 under the 7 votes resets the form's count to 0. The message on
        // the form is prefixed with the position and person, so the offending row can be found.
        Driver.setValue(form, "meetingpernum", 5);
        assertEquals(0, form.getModel().getValue("meetingpernum"));
        assertEquals("error: 财务经理 张三：参会人数需大于等于会议推荐得票数。", Driver.lastMessage(form));
        // A save after the refusal stores no meeting card for the bill.
        Driver.operate(form, "save");
        assertTrue(Store.load("soecadm_demrecpre", pk).getDynamicObjectCollection("soecadm_meetrecpjcard").isEmpty());
    }

    @Test
    public void aRefusedSaveKeepsNoCardsOfTheBill() {
        Object pk = seedDemRec("张三");
        DynamicObject bill = Store.load("soecadm_demrecpre", pk);
        bill.getDynamicObjectCollection("authorityentry").addNew()
            .set("authorg", bill.getDynamicObjectCollection("soecadm_recrescard").get(0).get("radminorg"));
        Store.save(bill);
        // A data rule limits authorg to id 0, which the seeded org does not have. The save fails,
        // and afterwards no result card rows are found in the store.
        PermissionServiceHelper.setDataRule(1001L, "soecadm_demrecpre",
            new kd.bos.orm.query.QFilter("authorityentry.authorg", "in", Collections.singletonList(0L)));
        FormView form = Driver.openBill("soecadm_demrecpre", pk);
        Driver.operate(form, "save");
        assertFalse(form.getOperationResults().get(0).isSuccess());
        assertTrue(Store.loadAll("soecadm_recrescard").isEmpty());
    }

    @Test
    public void loweringTheAttendeeCountListsOnlyTheRowsOverItOnceAndClearsTheShares() {
        Object pk = seedDemRec("张三", "李四");
        DynamicObject bill = Store.load("soecadm_demrecpre", pk);
        DynamicObject first = bill.getDynamicObjectCollection("soecadm_recrescard").get(0);
        DynamicObject second = bill.getDynamicObjectCollection("soecadm_recrescard").addNew();
        second.set("rmotiontypemode", "1");
        second.set("rposition", first.get("rposition"));
        second.getDynamicObjectCollection("rrecsubentry").addNew().set("rappremperson", Driver.seed("soecs_appremperson", Collections.singletonMap("name", "王五")));
        Store.save(bill);
        FormView form = Driver.openBill("soecadm_demrecpre", pk);
        Driver.setValue(form, "demrectypemeet", true);
        List<FormView> meets = cards(form, "cache_decrecm_child_view");
        // Meeting cards come back in no fixed order, so the one with two rows (张三 and 李四) is
        // picked by its row count.
        FormView two = meets.get(0).getModel().getEntryEntity("mrecsubentry").size() == 2 ? meets.get(0) : meets.get(1);
        FormView one = two == meets.get(0) ? meets.get(1) : meets.get(0);
        Driver.setValue(form, "meetingpernum", 10);
        Driver.setValue(two, "meetingrecnum", 8, 0);
        Driver.setValue(two, "meetingrecnum", 3, 1);
        Driver.setValue(one, "meetingrecnum", 5, 0);
        // Dropping attendees to 4 leaves 张三's 8 and 王五's 5 above the count, while 李四's 3 is not.
        // Exactly one result page is therefore expected, listing those two rows, and every rate is
        // cleared to zero.
        Driver.setValue(form, "meetingpernum", 4);

        List<HashSet<Object>> pages = new ArrayList<>();
        for (FormView shown : form.getShownForms()) {
            if ("bos_operationresult".equals(shown.getEntityId())) {
                // The message lists are compared as sets, so their order does not matter, while a
                // second page would make the list of pages unequal.
                pages.add(new HashSet<>((List<?>) shown.getFormShowParameter().getCustomParam("messageList")));
            }
        }
        assertEquals(Collections.singletonList(new HashSet<>(Arrays.asList("财务经理 张三：参会人数需大于等于会议推荐得票数。",
            "财务经理 王五：参会人数需大于等于会议推荐得票数。"))), pages);
        assertEquals(0, form.getModel().getValue("meetingpernum"));
        for (Object rate : Arrays.asList(two.getModel().getValue("meetingrecper", 0),
                two.getModel().getValue("meetingrecper", 1), one.getModel().getValue("meetingrecper", 0))) {
            assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) rate));
        }
    }

    @Test
    public void uncheckingTalkAsksBeforeClearingItsCardsAndADeletedCandidateLeavesTheResult() {
        Object pk = seedDemRec("张三");
        FormView form = Driver.openBill("soecadm_demrecpre", pk);
        Driver.setValue(form, "demrectypetalk", true);
        assertEquals(1, cards(form, "cache_decrect_child_view").size());

        Driver.setValue(form, "demrectypetalk", false);
        // Answering Cancel keeps the box checked and the talk card open, and only Yes hides
        // talkflex and closes the cards.
        Driver.answer(form, MessageBoxResult.Cancel);
        assertTrue((boolean) form.getModel().getValue("demrectypetalk"));
        assertEquals(1, cards(form, "cache_decrect_child_view").size());

        Driver.setValue(form, "demrectypetalk", false);
        Driver.answer(form, MessageBoxResult.Yes);
        assertFalse(form.isVisible("talkflex"));
        assertTrue(cards(form, "cache_decrect_child_view").isEmpty());

        Driver.setValue(form, "demrectypemeet", true);
        FormView meet = cards(form, "cache_decrecm_child_view").get(0);
        Driver.selectEntryRows(meet, "mrecsubentry", 0);
        // Deleting the candidate from the meeting card also empties the result card's rows.
        Driver.operate(meet, "deleteentry");
        assertTrue(meet.getModel().getEntryEntity("mrecsubentry").isEmpty());
        FormView res = cards(form, "cache_decrecr_child_view").get(0);
        assertTrue(res.getModel().getEntryEntity("rrecsubentry").isEmpty());
    }

    @Test
    public void talkRateIsZeroForNoVotesAndACountBelowTheVotesIsRefusedOnce() {
        FormView form = Driver.openBill("soecadm_demrecpre", seedDemRec("张三"));
        Driver.setValue(form, "demrectypetalk", true);
        FormView talk = cards(form, "cache_decrect_child_view").get(0);
        // With 0 votes the talk rate is 0 over 5 talkers. With 3 votes and 2 talkers the entry is
        // refused: messages holds that error once, talkpernum is reset to 0 and the rate stays 0.
        Driver.setValue(talk, "talkrecnum", 0, 0);
        Driver.setValue(talk, "talkpernum", 5, 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) talk.getModel().getValue("talkrecper", 0)));
        Driver.setValue(talk, "talkrecnum", 3, 0);
        Driver.setValue(talk, "talkpernum", 2, 0);
        assertEquals(Arrays.asList("error: 谈话人数需大于等于谈话推荐得票数。"), Driver.messages(talk));
        assertEquals(0, talk.getModel().getValue("talkpernum", 0));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) talk.getModel().getValue("talkrecper", 0)));
    }
}
