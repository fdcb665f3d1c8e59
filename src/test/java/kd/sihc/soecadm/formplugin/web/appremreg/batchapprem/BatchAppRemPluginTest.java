/*
 * Tests the batch form on a saved, partly submitted bill. On opening, failed rows come first and
 * the entry is locked; modify unlocks it; picking a position fills the organisation fields; saving
 * keeps the header and row statuses. The class seeds its own organisations with boid values, plus
 * a job with one grade and two levels, instead of using the shared fixture. batch() stores the
 * bill through Store, and each test reopens it by id.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class BatchAppRemPluginTest {
    static final String FORM = "soecadm_batchapprem";
    long company;
    long dept;
    long position;
    long grade;

    /**
     * Same pair-to-map seeding as the fixture, repeated here since this class does not extend
     * BatchAppRemFixture.
     */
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
        company = seed("haos_adminorghr", "number", "C1", "name", "集团", "boid", 11L);
        dept = seed("haos_adminorghr", "number", "D1", "name", "办公室", "boid", 12L, "company", company);
        grade = seed("hbjm_jobgradehr", "number", "G1", "name", "十二级");
        long l1 = seed("hbjm_joblevelhr", "number", "L1", "name", "一级");
        long l2 = seed("hbjm_joblevelhr", "number", "L2", "name", "二级");
        // One grade and two levels, so a pick of P1 can fill the grade but has no single level to
        // choose.
        long job = seed("hbjm_jobhr", "number", "J1", "name", "处长职位", "jobgrades", new Object[] {grade},
            "joblevels", new Object[] {l1, l2});
        position = seed("hbpm_positionhr", "number", "P1", "name", "处长", "boid", 13L, "adminorg", dept, "job", job);
    }

    /** A partly submitted batch: one row done (B), one failed (C). */
    private long batch() {
        DynamicObject b = Store.newObject(FORM);
        b.set("billno", "PL-1");
        // Header status B, with one row B and one row C, is the partly submitted state that the
        // first test expects to reopen read-only.
        b.set("status", "B");
        DynamicObject done = b.getDynamicObjectCollection("apprementry").addNew();
        done.set("submitstatus", "B");
        done.set("appremtype", "1");
        DynamicObject failed = b.getDynamicObjectCollection("apprementry").addNew();
        failed.set("submitstatus", "C");
        failed.set("failreason", "岗位已满");
        failed.set("appremtype", "1");
        failed.set("apostpattern", "1");
        Store.save(b);
        return (Long) b.getPkValue();
    }

    @Test
    void fixFailedRowOfPartlySubmittedBatchAndSave() {
        long id = batch();
        FormView view = Driver.openBill(FORM, id);
        // failed rows first, page read-only with the resubmit tip
        assertEquals("C", view.getModel().getValue("submitstatus", 0));
        // The bill opens in EDIT status, yet the entry stays disabled and only modifyentry is
        // shown until it is clicked.
        assertEquals(OperationStatus.EDIT, view.getStatus());
        assertFalse(view.isVisible("saveentry"));
        assertTrue(view.isVisible("modifyentry"));
        assertFalse(view.isEnabled("apprementry"));
        assertTrue(view.getControl("advconap").getState().containsKey("tips"));

        Driver.itemClick(view, "tbmain", "modifyentry");
        assertTrue(view.isEnabled("apprementry"));
        // Submitting while rows are being modified is refused with a tip to save first.
        Driver.itemClick(view, "tbmain", "batchsubmit");
        assertEquals("tip: 请保存后重试。", Driver.lastMessage(view));

        // picking the position fills department, company (post pattern 1) and the one grade of its job
        assertTrue(Driver.pickF7(view, "position", 0, position));
        assertEquals(dept, ((DynamicObject) view.getModel().getValue("adminorg", 0)).getPkValue());
        assertEquals(company, ((DynamicObject) view.getModel().getValue("company", 0)).getPkValue());
        assertEquals(grade, ((DynamicObject) view.getModel().getValue("jobgrade", 0)).getPkValue());
        assertNull(view.getModel().getValue("joblevel", 0));

        // After saving, the header keeps B, the fixed row keeps failed status C together with the
        // picked position id, and the entry locks again.
        Driver.itemClick(view, "tbmain", "saveentry");
        DynamicObject stored = Store.load(FORM, id);
        assertEquals("B", stored.getString("status"));
        assertTrue(stored.getDynamicObjectCollection("apprementry").stream()
            .anyMatch(r -> "C".equals(r.getString("submitstatus")) && r.getLong("position_id") == position));
        assertFalse(view.isEnabled("apprementry"));
    }

    @Test
    void aCompanyPickedByHandClearsADepartmentOfTheSameCompanyChosenBefore() {
        FormView view = Driver.openBill(FORM, batch());
        Driver.itemClick(view, "tbmain", "modifyentry");
        Driver.setValue(view, "adminorg", dept, 0);
        Driver.setValue(view, "adminorg", seed("haos_adminorghr", "number", "D2", "name", "财务部", "company", company), 0);
        Driver.setValue(view, "company", seed("haos_adminorghr", "number", "C2", "name", "分公司"), 0);
        assertNull(view.getModel().getValue("adminorg", 0));
    }
}
