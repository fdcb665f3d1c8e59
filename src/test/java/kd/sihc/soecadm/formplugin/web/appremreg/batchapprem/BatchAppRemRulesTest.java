/*
 * Tests the batch form's row rules on bills built by batch(). Deleting is limited to failed rows,
 * and cancel restores them after confirmation. A batch submit refused for lack of a licence fails
 * every row and creates no registration. The import validator rejects conflicting rows with a
 * message per zero-based row. Because the class extends the fixture, every row refers to the
 * seeded E001 and the type codes seeded there.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.core.EntryImporter;

class BatchAppRemRulesTest extends BatchAppRemFixture {
    /**
     * Saves a bill with the given header status and one row per rowStatus entry, each an
     * appointment of E001.
     */
    private long batch(String status, String... rowStatus) {
        DynamicObject b = Store.newObject(FORM);
        b.set("status", status);
        for (String s : rowStatus) {
            DynamicObject row = b.getDynamicObjectCollection("apprementry").addNew();
            row.set("submitstatus", s);
            row.set("employee", zhang);
            row.set("appremtype", "1");
        }
        Store.save(b);
        return (Long) b.getPkValue();
    }

    @Test
    void deleteOnlyFailedRowsAndCancelAsksBeforeDroppingChanges() {
        FormView view = Driver.openBill(FORM, batch("D", "B", "C"));
        Driver.itemClick(view, "tbmain", "modifyentry");
        // Opening puts the failed C row first, so index 1 is the submitted B row and its delete is
        // refused; index 0 is the failed row, and its delete goes through.
        Driver.selectEntryRows(view, "apprementry", 1);
        Driver.itemClick(view, "tbmain", "deleteentry");
        assertEquals("tip: 仅支持对状态为失败的数据进行操作。", Driver.lastMessage(view));
        Driver.selectEntryRows(view, "apprementry", 0);
        Driver.itemClick(view, "tbmain", "deleteentry");
        assertEquals(1, view.getModel().getEntryRowCount("apprementry"));

        // Cancel asks before dropping the edit; answering Yes brings back the deleted row, so the
        // count returns to 2.
        Driver.itemClick(view, "tbmain", "cancle");
        Driver.answer(view, MessageBoxResult.Yes);
        assertEquals(2, view.getModel().getEntryRowCount("apprementry"));
    }

    @Test
    void batchSubmitFailsTheRowsTheLicenceRefuses() {
        // Empty header status with two rows in A. After the refused submit the header becomes D,
        // and both rows turn C with the licence message as failreason.
        long id = batch("", "A", "A");
        FormView view = Driver.openBill(FORM, id);
        Driver.itemClick(view, "tbmain", "batchsubmit");
        assertEquals("error: 没有可用的许可，请联系管理员。", Driver.lastMessage(view));
        assertFalse(view.isClosed());
        assertTrue(view.getControl("advconap").getState().containsKey("tips"));
        DynamicObject stored = Store.load(FORM, id);
        assertEquals("D", stored.getString("status"));
        assertTrue(stored.getDynamicObjectCollection("apprementry").stream().allMatch(r -> "C".equals(r.getString("submitstatus"))
            && "没有可用的许可，请联系管理员。".equals(r.getString("failreason"))));
        assertTrue(Store.loadAll("soecadm_appremreg").isEmpty());
    }

    @Test
    void validatorRejectsConflictingAndMismatchedRows() {
        FormView view = Driver.open(FORM);
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> cadre = appoint("E001");
        cadre.put("appremmethod", "0");
        rows.add(cadre);
        // Rows 0 and 1 are identical cadre-based appointments of E001 with appremmethod 0; the
        // conflict is asserted on row 0.
        rows.add(new java.util.HashMap<>(cadre));
        Map<String, Object> other = appoint("E003");
        rows.add(other);
        Map<String, Object> other2 = appoint("E003");
        // Rows 2 and 3 both appoint E003. Row 3 changes positionchangetype and drops aappointtype,
        // giving a conflict on row 2 and a missing-type error on row 3.
        other2.put("positionchangetype", "2");
        other2.remove("aappointtype");
        rows.add(other2);
        // Seeded after the rows are built but before the import, for E001, whose removal row 4
        // sets ismainpost 0 although E001's seeded relation has isprimary 1.
        seed("soecadm_appremrel", "employee", zhang, "datastatus", "1");
        rows.add(map("empnumber", "E001", "startdate", "2020-01-01", "appremtype", "2", "company.number", "C1",
            "adminorg.number", "D1", "rappointtype", "RT1", "postype", "PT1", "ismainpost", "0"));
        rows.add(map("startdate", "2020-01-01"));
        ImportLog log = EntryImporter.importRows(view, "apprementry", rows);
        assertEquals("只能有一个基于干部类别的任职记录，请核实数据。", log.getRowLogs().get(0));
        assertEquals("只能有一个“调动类型”，请核实数据。", log.getRowLogs().get(2));
        assertEquals("“拟任职任免类型”不能为空。", log.getRowLogs().get(3));
        assertEquals("拟免职信息与现任职信息不匹配，请核实数据。", log.getRowLogs().get(4));
        assertEquals("“工号”不能为空。", log.getRowLogs().get(5));
        // None of the six rows is added to the entry.
        assertEquals(0, view.getModel().getEntryRowCount("apprementry"));
    }
}
