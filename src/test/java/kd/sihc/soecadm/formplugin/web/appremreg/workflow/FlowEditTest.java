/*
 * Tests the flow chart form of an appointment registration and the flow edit it opens. setUp
 * stores one registration and its activity-group instance with four activities in different
 * states, and showFlow opens the chart for that registration with an openSource. The tests check
 * several behaviours. Editing needs a permission and must pass the data rule. Toggles stay in the
 * dialog until OK writes them to the stored instance and redraws the chart. A stale instance or an
 * empty choice is refused, and a stopped registration hides editing. Clicking a passed node opens
 * the matching activity form.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class FlowEditTest {
    static final long USER = 7001L;
    long reg;
    /**
     * Activity ids of the four instance rows, in row order.
     */
    long[] acts = {1060L, 1070L, 1020L, 1030L};

    static long seed(String entity, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return (Long) Driver.seed(entity, m).getPkValue();
    }

    @BeforeEach
    void setUp() {
        Driver.reset();
        PermissionServiceHelper.clear();
        // The permission grants and data rules below are keyed by this user id, which is set as
        // the current user.
        RequestContext.get().setCurrUserId(USER);
        reg = seed("soecadm_appremreg", "billno", "REG-1", "appremtype", "1", "appremstatus", "B");
        String[] names = {"民主推荐", "考察方案", "讨论决定", "任前公示"};
        DynamicObject ins = Store.newObject("soecadm_activitygroupins");
        ins.set("billid", reg);
        // passed, running, still to come (chosen), still to come (left out)
        String[][] rows = {{"1", "2", "1"}, {"0", "1", "1"}, {"0", "0", "1"}, {"0", "0", "0"}};
        for (int i = 0; i < 4; i++) {
            DynamicObject row = ins.getDynamicObjectCollection("entryentity").addNew();
            row.set("activity", acts[i]);
            row.set("name", names[i]);
            row.set("activitytype", rows[i][0]);
            row.set("runstatus", rows[i][1]);
            row.set("status", rows[i][2]);
        }
        Store.save(ins);
    }

    private FormView showFlow(String openSource) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_showflow");
        p.setCustomParam("appremregid", reg);
        p.setCustomParam("openSource", openSource);
        return Driver.open(p);
    }

    /**
     * Reads the node data from the custom control's data state; String.valueOf turns a missing
     * node entry into the text "null".
     */
    private String chart(FormView view) {
        return String.valueOf(((Map<?, ?>) view.getControl("customcontrolap").getState().get("data")).get("cusParam_nodeData"));
    }

    /**
     * Reads a row's status from the stored instance, not from the dialog, so it changes only after
     * OK has saved.
     */
    private String status(int row) {
        DynamicObject ins = Store.loadAll("soecadm_activitygroupins").get(0);
        return ins.getDynamicObjectCollection("entryentity").get(row).getString("status");
    }

    @Test
    void editFlowSwapsOptionalActivitiesAndRedrawsChart() {
        // Two permission items on the registration are granted; the refusal test shows that the
        // first one alone is enough to open the edit.
        PermissionServiceHelper.grant(USER, "soecadm_appremreg", "3FM8NNOOUQTJ");
        PermissionServiceHelper.grant(USER, "soecadm_appremreg", "804f6478000000ac");
        FormView show = showFlow("billSubmit");
        // Row 2 is chosen and row 3 left out, so only row 2's name is drawn.
        assertTrue(chart(show).contains("讨论决定"));
        assertFalse(chart(show).contains("任前公示"));
        assertFalse(show.isVisible("edit_rec"));

        Driver.click(show, "floweditap");
        // floweditap opens soecadm_flowedit, which in turn opens the dialog holding the cards.
        FormView edit = Driver.lastShown(show);
        assertEquals("soecadm_flowedit", edit.getEntityId());
        FormView single = Driver.lastShown(edit);
        // The dialog maps stored rows to activitystate. Passed row 0 and running row 1 give 1,
        // chosen row 2 with status 1 gives 2, and left-out row 3 with status 0 gives 3.
        assertEquals(4, single.getModel().getEntryRowCount("entryentity"));
        assertEquals(1, single.getModel().getValue("activitystate", 0));
        assertEquals(1, single.getModel().getValue("activitystate", 1));
        assertEquals(2, single.getModel().getValue("activitystate", 2));
        assertEquals(3, single.getModel().getValue("activitystate", 3));

        CardEntry cards = single.getControl("entryentity");
        // Clicking the passed row 0 changes nothing, while clicks on rows 2 and 3 swap their
        // states 2 and 3.
        cards.rowClick(0);
        cards.rowClick(2);
        cards.rowClick(3);
        assertEquals(1, single.getModel().getValue("activitystate", 0));
        assertEquals(3, single.getModel().getValue("activitystate", 2));
        assertEquals(2, single.getModel().getValue("activitystate", 3));
        assertEquals("1", status(2));

        // OK writes the swap to the store (row 2 status 0, row 3 status 1) and redraws the chart
        // of the parent form.
        Driver.click(edit, "btnok");
        assertEquals("0", status(2));
        assertEquals("1", status(3));
        assertFalse(chart(show).contains("讨论决定"));
        assertTrue(chart(show).contains("任前公示"));

        Driver.click(show, "btnok");
        // Closing the chart with OK returns the button key as the form's return data.
        assertEquals("btnok", show.getReturnData());
    }

    @Test
    void editRefusedWithoutRightOrOnStaleFlowAndKeepsOneActivity() {
        FormView show = showFlow("billList");
        Driver.click(show, "floweditap");
        assertEquals("error: 无任免登记的“修改流程”权限，请联系管理员。", Driver.lastMessage(show));
        assertNull(Driver.lastShown(show));

        PermissionServiceHelper.grant(USER, "soecadm_appremreg", "3FM8NNOOUQTJ");
        // a registration of another org is outside the data rule
        DynamicObject r = Store.load("soecadm_appremreg", reg);
        r.set("appremmethod", "1");
        Store.save(r);
        // A data rule limiting authorg to 99 leaves this registration out, so the permission grant
        // alone is not enough.
        PermissionServiceHelper.setDataRule(USER, "soecadm_appremreg", new QFilter("authorityentry.authorg", "in", 99L));
        Driver.click(show, "floweditap");
        assertEquals("error: 无任免登记的“修改流程”权限，请联系管理员。", Driver.lastMessage(show));
        assertNull(Driver.lastShown(show));

        PermissionServiceHelper.setDataRule(USER, "soecadm_appremreg", null);
        Driver.click(show, "floweditap");
        FormView edit = Driver.lastShown(show);
        CardEntry cards = Driver.lastShown(edit).getControl("entryentity");
        cards.rowClick(2);
        DynamicObject ins = Store.loadAll("soecadm_activitygroupins").get(0);
        // Row 2's stored runstatus changes after the dialog read it, so OK is refused as stale and
        // the stored status stays 1.
        ins.getDynamicObjectCollection("entryentity").get(2).set("runstatus", "1");
        Store.save(ins);
        Driver.click(edit, "btnok");
        assertEquals("error: “任免活动”状态已发生变化，请刷新。", Driver.lastMessage(edit));
        assertEquals("1", status(2));

        // The reused ins now leaves only row 2 chosen (statuses 0, 0, 1, with row 3 still 0) and
        // no row running. Unchoosing that last chosen row is refused, and its state stays 2.
        for (int row = 0; row < 3; row++) {
            ins.getDynamicObjectCollection("entryentity").get(row).set("status", row == 2 ? "1" : "0");
            ins.getDynamicObjectCollection("entryentity").get(row).set("runstatus", "0");
        }
        Store.save(ins);
        Driver.click(show, "floweditap");
        FormView single = Driver.lastShown(Driver.lastShown(show));
        ((CardEntry) single.getControl("entryentity")).rowClick(2);
        assertEquals("tip: 请至少选择一个任免活动。", Driver.lastMessage(single));
        assertEquals(2, single.getModel().getValue("activitystate", 2));
    }

    @Test
    void stoppedRegistrationCannotChangeFlowOrRecord() {
        DynamicObject r = Store.load("soecadm_appremreg", reg);
        // Status D stops the registration. The edit button is hidden, the chart shows a terminate
        // node, and editing the record gives a tip.
        r.set("appremstatus", "D");
        Store.save(r);
        PermissionServiceHelper.grant(USER, "soecadm_appremrec", "4715a0df000000ac");
        FormView show = showFlow("billDetail");
        assertFalse(show.isVisible("floweditap"));
        assertTrue(chart(show).contains("terminate"));
        Driver.click(show, "edit_rec");
        assertEquals("tip: 任免单已被终止，无法编辑纪实表。", Driver.lastMessage(show));
    }

    @Test
    void clickingAPassedNodeOpensItsActivity() {
        long pub = 1030L;
        long convo = 1170L;
        long convoBill = seed("soecadm_convo", "fullname", "张三", "appremregid", reg);
        FormView show = showFlow("billList");
        // Node payload template: the activity id and node status fill the two %s slots, while
        // appRemRegId and billId carry the registration id.
        String node = "{\"id\":\"%s\",\"appRemRegId\":\"" + reg + "\",\"nodeInfo\":[{\"status\":\"%s\",\"billId\":\""
            + reg + "\"}]}";
        // A node still to run opens nothing. A passed node for activity 1030 opens
        // soecadm_publist, with the registration id as a Long custom parameter.
        Driver.customEvent(show, "customcontrolap", "form_clickNode", String.format(node, pub, "willrunning"));
        assertNull(Driver.lastShown(show));
        Driver.customEvent(show, "customcontrolap", "form_clickNode", String.format(node, pub, "passed"));
        FormView tabs = Driver.lastShown(show);
        assertEquals("soecadm_publist", tabs.getEntityId());
        assertEquals(Long.valueOf(reg), tabs.getFormShowParameter().getCustomParam("appremregid"));
        // Activity 1170 is not in the seeded group; clicking its passed node opens the
        // soecadm_convo bill seeded for this registration.
        Driver.customEvent(show, "customcontrolap", "form_clickNode", String.format(node, convo, "passed"));
        assertEquals(convoBill, Driver.lastShown(show).getModel().getPKValue());
    }
}
