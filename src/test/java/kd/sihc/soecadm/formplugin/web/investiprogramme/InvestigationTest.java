/*
 * Covers investigation solutions, their completion from the list one at a time or in a batch, and
 * the investigation record that writes checks back to the archive-check bill. setUp maps each
 * stored soecadm_activity number to its key. It then saves an activity-group instance for
 * registration 61 whose rows mark each activity as in the flow and whether it is required. Every
 * bill seeded here carries that registration. Chosen methods are kept as a comma-separated
 * invmethodoption string, compared as a set where order is not fixed.
 */
package kd.sihc.soecadm.formplugin.web.investiprogramme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Q1–Q3: investigation solutions, their completion, and the investigation record. */
public class InvestigationTest {
    /**
     * Registration key shared by the flow instance and every seeded bill, which is what links
     * them.
     */
    private static final long APP_REM_REG = 61L;
    private final Map<String, Object> activityIds = new HashMap<>();

    @BeforeEach
    public void setUp() {
        Driver.reset();
        // User 9 is the one later granted permissions in the record test.
        RequestContext.get().setCurrUserId(9L);
        for (DynamicObject activity : Store.loadAll("soecadm_activity")) {
            activityIds.put(activity.getString("number"), activity.getPkValue());
        }
        // the registration's flow: archive check chosen and required, complaint check chosen, personal report
        // offered but not chosen; solicitation is not in the flow
        DynamicObject instance = Store.newObject("soecadm_activitygroupins");
        instance.set("billid", APP_REM_REG);
        DynamicObjectCollection rows = instance.getDynamicObjectCollection("entryentity");
        node(rows, "arcver", "1", "1");
        node(rows, "comver", "1", "0");
        node(rows, "repver", "0", "0");
        node(rows, "verify", "1", "0");
        Store.save(instance);
    }

    /**
     * status "1" marks the activity as chosen and activitytype "1" as required; runstatus always
     * starts at "0". A key missing from activityIds leaves the activity null.
     */
    private void node(DynamicObjectCollection rows, String key, String status, String type) {
        DynamicObject row = rows.addNew();
        row.set("activity", activityIds.get(key));
        row.set("status", status);
        row.set("activitytype", type);
        row.set("runstatus", "0");
    }

    /**
     * options is the stored comma-separated method list and may be empty.
     */
    private DynamicObject solution(String name, String options) {
        Map<String, Object> values = new HashMap<>();
        values.put("appremregid", APP_REM_REG);
        values.put("fullname", name);
        values.put("billno", "INV-" + name);
        values.put("fullnumber", "P-" + name);
        values.put("invmethodoption", options);
        return Driver.seed("soecadm_invsolution", values);
    }

    /**
     * Opening merges the flow with the stored options. arcver is ticked and locked as required,
     * comver is ticked from the options, repver is shown unticked, and solver is hidden because
     * solicitation is not in the flow. Ticking repver then saves all three.
     */
    @Test
    public void solutionBillShowsTheFlowsMethodsAndSavesTheChosenOnes() {
        DynamicObject solution = solution("张三", "comver");
        FormView bill = Driver.openBill("soecadm_invsolution", solution.getPkValue());
        assertEquals("考察方案-张三", bill.getFormShowParameter().getCaption());
        assertEquals(Boolean.TRUE, bill.getModel().getValue("arcver"));
        assertFalse(bill.isEnabled("arcver"));
        assertEquals(Boolean.TRUE, bill.getModel().getValue("comver"));
        assertTrue(bill.isVisible("repver"));
        assertFalse(bill.isVisible("solver"));

        Driver.setValue(bill, "repver", true);
        Driver.operate(bill, "save");
        String stored = Store.load("soecadm_invsolution", solution.getPkValue()).getString("invmethodoption");
        assertEquals(new HashSet<>(Arrays.asList("arcver", "comver", "repver")),
            new HashSet<>(Arrays.asList(stored.split(","))));
    }

    /**
     * A pending solution opens the single completion pop-up with arcver ticked. Completing with
     * comver stores status "1" and both methods and closes the pop-up; the bill then opens in
     * VIEW.
     */
    @Test
    public void completingOneSolutionFromTheListClosesIt() {
        DynamicObject solution = solution("李四", "");
        ListView list = Driver.openList("soecadm_invsolution");
        Driver.select(list, solution.getPkValue());
        Driver.operate(list, "donothing_enter");
        FormView pop = Driver.lastShown(list);
        assertEquals("soecadm_finishinvsolution", pop.getEntityId());
        assertEquals(Boolean.TRUE, pop.getModel().getValue("arcver"));

        Driver.setValue(pop, "comver", true);
        Driver.operate(pop, "donothing_complete");
        assertTrue(pop.isClosed());
        DynamicObject stored = Store.load("soecadm_invsolution", solution.getPkValue());
        assertEquals("1", stored.getString("activitystatus"));
        assertEquals(new HashSet<>(Arrays.asList("arcver", "comver")),
            new HashSet<>(Arrays.asList(stored.getString("invmethodoption").split(","))));
        FormView bill = list.showBill(solution.getPkValue());
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());

        // the completed solution is refused by name and opens no page
        Driver.select(list, solution.getPkValue());
        Driver.operate(list, "donothing_enter");
        assertEquals("error: 李四：仅待处理的单据允许完善考察方案。", Driver.lastMessage(list));
        // No new page opens, so the last shown form is still the bill.
        assertEquals(bill, Driver.lastShown(list));
    }

    /**
     * Two rows open the multi-row pop-up, with arcver locked and comver editable; repver and
     * solver are hidden here.
     */
    @Test
    public void completingSeveralSolutionsLocksRequiredMethodsPerRow() {
        DynamicObject first = solution("甲", "");
        DynamicObject second = solution("乙", "");
        ListView list = Driver.openList("soecadm_invsolution");
        Driver.select(list, first.getPkValue(), second.getPkValue());
        Driver.operate(list, "donothing_enter");
        FormView pop = Driver.lastShown(list);
        assertEquals("soecadm_completeinv_mul", pop.getEntityId());
        assertEquals(2, pop.getModel().getEntryRowCount("entryentity"));
        assertFalse(pop.isEnabled("arcver", 0));
        assertTrue(pop.isEnabled("comver", 1));
        assertFalse(pop.isVisible("solver"));
        assertFalse(pop.isVisible("repver"));

        // The row holding 乙 is found by name because row order is not fixed.
        int row = "乙".equals(pop.getModel().getValue("fullname", 0)) ? 0 : 1;
        Driver.setValue(pop, "comver", true, row);
        Driver.operate(pop, "donothing_complete");
        // the required archive check, locked on every row, is kept with the ticked ones
        assertEquals("arcver,comver", Store.load("soecadm_invsolution", second.getPkValue()).getString("invmethodoption"));
        // first had nothing ticked, so it keeps only the required arcver.
        assertEquals("arcver", Store.load("soecadm_invsolution", first.getPkValue()).getString("invmethodoption"));
    }

    /**
     * Seeds a person and a record for the shared registration linked to that person.
     */
    private DynamicObject record(String name) {
        DynamicObject person = Driver.seed("hrpi_person", Collections.singletonMap("name", name));
        Map<String, Object> values = new HashMap<>();
        values.put("appremregid", APP_REM_REG);
        values.put("fullname", name);
        values.put("billno", "REC-" + name);
        values.put("person", person.getPkValue());
        return Driver.seed("soecadm_invrecord", values);
    }

    /**
     * An archive check for the registration fills the record's explanation. With only the first
     * grant, finishing asks a permission-changed confirmation and leaves the check unchanged.
     * After the second grant, the new text and status "1" are written and the record goes to VIEW.
     */
    @Test
    public void recordShowsTheChosenChecksAndWritesThemBack() {
        Map<String, Object> archive = new HashMap<>();
        archive.put("appremregid", APP_REM_REG);
        archive.put("verdate", new Date());
        archive.put("versitexplan", "档案齐全");
        DynamicObject archiveCheck = Driver.seed("soecadm_reviewfile", archive);
        DynamicObject record = record("王五");
        PermissionServiceHelper.grant(9L, "soecadm_reviewfile", "4715a0df000000ac");

        FormView bill = Driver.openBill("soecadm_invrecord", record.getPkValue());
        assertEquals("考察纪实-王五", bill.getFormShowParameter().getCaption());
        assertEquals("档案齐全", bill.getModel().getValue("arcverversitexplan"));
        // arcver is chosen so its panel shows, repver is not so its panel is hidden, and comver's
        // panel is disabled.
        assertTrue(bill.isVisible("arcverflex"));
        assertFalse(bill.isVisible("repverflex"));
        assertFalse(bill.isEnabled("comverflex"));

        // Asking for external evaluation without adding any evaluator stops save_rec with a tip.
        Driver.setValue(bill, "setexternaleval", "1");
        Driver.operate(bill, "save_rec");
        assertEquals("tip: 请添加外部评价者。", Driver.lastMessage(bill));

        Driver.setValue(bill, "setexternaleval", "0");
        Driver.setValue(bill, "arcverversitexplan", "已核查");
        Driver.operate(bill, "finish_invrecord_edit");
        assertTrue(Driver.messages(bill).stream().anyMatch(m -> m.startsWith("confirm: 您的“档案核查”权限已发生变更，完成考察纪实后将无法更新")));
        assertEquals("档案齐全", Store.load("soecadm_reviewfile", archiveCheck.getPkValue()).getString("versitexplan"));

        PermissionServiceHelper.grant(9L, "soecadm_reviewfile", "3FM8VDGOYM80");
        Driver.setValue(bill, "arcverversitexplan", "已核查");
        Driver.operate(bill, "finish_invrecord_edit");
        DynamicObject checked = Store.load("soecadm_reviewfile", archiveCheck.getPkValue());
        assertEquals("已核查", checked.getString("versitexplan"));
        assertEquals("1", checked.getString("activitystatus"));
        assertEquals(OperationStatus.VIEW, bill.getStatus());
    }

    /**
     * add_invrecord with two selected records is refused; with one it opens that record's bill.
     */
    @Test
    public void recordListOpensOneRecordOnly() {
        DynamicObject first = record("赵六");
        DynamicObject second = record("钱七");
        ListView list = Driver.openList("soecadm_invrecord");
        Driver.select(list, first.getPkValue(), second.getPkValue());
        Driver.operate(list, "add_invrecord");
        assertEquals("error: 只能选择一条数据录入考察纪实。", Driver.lastMessage(list));

        Driver.select(list, second.getPkValue());
        Driver.operate(list, "add_invrecord");
        assertEquals(second.getPkValue(), Driver.lastShown(list).getModel().getPKValue());
    }
}
