/*
 * Drives the recommendation bill list through the host Driver and checks what it shows and does.
 * It covers the position column, taken from the bill's position or from the cadre category on its
 * result card, and the hyperlinks to the bill and to its motion. It also covers the enter
 * operation with its selection, status and existence checks, the completion operation, and
 * data-rule filtering of the rows. Each test seeds bills through DemRecPreFormTest.seedDemRec and
 * Store, opens the list, and then reads back the last shown form, message or stored bill.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** P8 the recommendation list: its position column, links, enter and completion, and its data permission. */
public class DemRecPreListTest {
    /**
     * Id of the current user; every grant and data rule in these tests is keyed to it, so it must
     * match the id setUp puts on the request context.
     */
    private static final long USER = 1001L;

    /**
     * Runs before each test: resets the host and permission helper, then sets USER as current user
     * after the resets.
     */
    @BeforeEach
    public void setUp() {
        Driver.reset();
        PermissionServiceHelper.clear();
        RequestContext.get().setCurrUserId(USER);
    }

    @Test
    public void listShowsPositionsOpensBillsAndMotionsEntersAndCompletes() {
        // The bill seeded for the person is, as the later assertions show, numbered TJ-0001 with
        // the finance department's manager position.
        Object pk = DemRecPreFormTest.seedDemRec("张三");
        DynamicObject bill = Store.load("soecadm_demrecpre", pk);
        // Saves a motion numbered DY-9 and stores only that number on the bill; the motion link
        // below must still open this motion with its id.
        DynamicObject motion = Store.newObject("soecadm_motionpre");
        motion.set("billno", "DY-9");
        Store.save(motion);
        bill.set("motionbillno", "DY-9");
        Store.save(bill);
        // A second bill with no position of its own, only a cadre category on its result card;
        // status C makes it the non-pending row for the enter check.
        DynamicObject category = Driver.seed("hbss_cadrecategory", Collections.singletonMap("name", "中层正职"));
        DynamicObject byCategory = Store.newObject("soecadm_demrecpre");
        byCategory.set("billno", "TJ-0002");
        byCategory.set("motionmethod", "0");
        byCategory.set("demrecstatus", "C");
        byCategory.getDynamicObjectCollection("soecadm_recrescard").addNew().set("rcadrecategory", category);
        Store.save(byCategory);

        ListView list = Driver.openList("soecadm_demrecpre");
        // Maps bill number to position column: TJ-0001 shows "department：position", while TJ-0002
        // falls back to the category name from its card.
        Map<Object, Object> column = list.getCells("billno", "motionpj").stream()
            .collect(Collectors.toMap(row -> row.get("billno"), row -> row.get("motionpj")));
        assertEquals("财务部：财务经理", column.get("TJ-0001"));
        assertEquals("中层正职", column.get("TJ-0002"));

        // The bill number link opens the bill read-only, titled with the 民主推荐 prefix plus the bill
        // number.
        list.hyperLinkClick("billno", pk);
        assertEquals(OperationStatus.VIEW, Driver.lastShown(list).getFormShowParameter().getStatus());
        assertEquals("民主推荐-TJ-0001", Driver.lastShown(list).getTitle());
        // The motion number link opens the motion view form and passes the motion's id as the
        // custom parameter billId.
        list.hyperLinkClick("motionbillno", pk);
        FormView motionView = Driver.lastShown(list);
        assertEquals("soecadm_motionpre_view", motionView.getEntityId());
        assertEquals(motion.getPkValue(), motionView.getFormShowParameter().getCustomParam("billId"));

        // The enter checks go in order: two selected rows fail the one-row rule first, one
        // non-pending row fails the status rule, and the pending row opens in edit mode with the
        // grant in place.
        Driver.select(list, pk, byCategory.getPkValue());
        Driver.operate(list, "enter");
        assertEquals("tip: 只能选择一条数据录入。", Driver.lastMessage(list));
        Driver.select(list, byCategory.getPkValue());
        Driver.operate(list, "enter");
        assertEquals("tip: 仅待处理的单据允许录入。", Driver.lastMessage(list));
        PermissionServiceHelper.grant(USER, "soecadm_demrecpre", "4715a0df000000ac");
        Driver.select(list, pk);
        Driver.operate(list, "enter");
        assertEquals(OperationStatus.EDIT, Driver.lastShown(list).getFormShowParameter().getStatus());

        // Completion acts on the still-selected pending bill: recommendation status becomes C,
        // bill status B, and a registration for the bill's person is stored.
        Driver.operate(list, "btn_compl");
        assertEquals("C", Store.load("soecadm_demrecpre", pk).getString("demrecstatus"));
        assertEquals("B", Store.load("soecadm_demrecpre", pk).getString("billstatus"));
        assertEquals("张三", Store.loadAll("soecadm_appremreg").get(0).getString("appremper.name"));
    }

    @Test
    public void enteringABillDeletedMeanwhileShowsAnErrorAndOpensNothing() {
        Object pk = DemRecPreFormTest.seedDemRec("张三");
        PermissionServiceHelper.grant(USER, "soecadm_demrecpre", "4715a0df000000ac");
        ListView list = Driver.openList("soecadm_demrecpre");
        Driver.select(list, pk);
        // The bill is deleted after selection, so enter runs against a row that no longer exists;
        // the test expects an error and no shown form.
        Store.delete("soecadm_demrecpre", pk);
        Driver.operate(list, "enter");
        assertEquals("error: 数据已不存在，请刷新页面。", Driver.lastMessage(list));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void enteringWithNoRowSelectedShowsATipAndOpensNothing() {
        DemRecPreFormTest.seedDemRec("张三");
        ListView list = Driver.openList("soecadm_demrecpre");
        // No selection counts as not exactly one row, so the same one-row tip appears.
        Driver.operate(list, "enter");
        assertEquals("tip: 只能选择一条数据录入。", Driver.lastMessage(list));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void dataRuleAlsoPassesBillsWithoutAuthorizedOrgs() {
        DynamicObject org = Driver.seed("haos_adminorghr", Collections.singletonMap("name", "人事部"));
        Object open = DemRecPreFormTest.seedDemRec();
        DynamicObject outside = Store.load("soecadm_demrecpre", DemRecPreFormTest.seedDemRec());
        outside.getDynamicObjectCollection("authorityentry").addNew().set("authorg", org);
        Store.save(outside);
        // The rule allows only the org id 0L, which does not match the seeded org: the bill with
        // no authorityentry rows still lists, and the bill with an org is held back.
        PermissionServiceHelper.setDataRule(USER, "soecadm_demrecpre",
            new QFilter("authorityentry.authorg", "in", Collections.singletonList(0L)));
        ListView list = Driver.openList("soecadm_demrecpre");
        assertEquals(Collections.singletonList(open), list.getRows().stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList()));
        // Opening the passed bill directly also reports rights, matching what the list shows.
        assertTrue(Driver.openBill("soecadm_demrecpre", open).getFormShowParameter().isHasRight());
    }

    @Test
    public void aCombinedDataRuleStillHoldsBackBillsWithoutAuthorizedOrgs() {
        DemRecPreFormTest.seedDemRec();
        DynamicObject done = Store.load("soecadm_demrecpre", DemRecPreFormTest.seedDemRec());
        done.set("demrecstatus", "C");
        Store.save(done);
        // Both bills have no orgs, yet only the one meeting demrecstatus = C lists. The pass for
        // bills without orgs relaxes only the org clause, not the rest of an and-combined rule.
        PermissionServiceHelper.setDataRule(USER, "soecadm_demrecpre", new QFilter("demrecstatus", "=", "C")
            .and(new QFilter("authorityentry.authorg", "in", Collections.singletonList(0L))));
        ListView list = Driver.openList("soecadm_demrecpre");
        assertEquals(Collections.singletonList(done.getPkValue()), list.getRows().stream()
            .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
