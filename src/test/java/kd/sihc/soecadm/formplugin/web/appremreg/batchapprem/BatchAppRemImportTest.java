/*
 * Opens a new batch form and checks the import template's leading columns, hidden keys and one
 * column note. It then imports four rows and checks that only the valid one lands in the entry,
 * while each rejected row gets its message under its zero-based index. Finally it saves the bill
 * and reloads it from the store.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.core.EntryImporter;

class BatchAppRemImportTest extends BatchAppRemFixture {
    @Test
    void importFillsValidRowsAndReportsInvalidOnes() {
        FormView view = Driver.open(FORM);
        List<KeyValue> header = EntryImporter.template(view, "apprementry");
        List<String> keys = header.stream().map(h -> h.key).collect(Collectors.toList());
        // Employee number and start date lead the template; submitstatus and employee are not
        // offered as columns.
        assertEquals(Arrays.asList("empnumber", "startdate"), keys.subList(0, 2));
        assertFalse(keys.contains("submitstatus") || keys.contains("employee"));
        assertEquals("任岗模式为岗位时必填。",
            ((FieldHeaderWriterFormat) header.get(keys.indexOf("position.number")).extend[0]).getComment());

        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(appoint("E001"));
        rows.add(appoint("E002"));
        // Row 2 is E001 again, with positionchangetype removed and a slashed date; the expected
        // log names only the date conversion.
        Map<String, Object> noType = appoint("E001");
        noType.remove("positionchangetype");
        noType.put("startdate", "2020/01/01");
        rows.add(noType);
        // Row 3 is a removal (appremtype 2) for E003. No soecadm_appremrel record is seeded in
        // this test, and the expected message says a non-cadre cannot be removed.
        rows.add(map("empnumber", "E003", "startdate", "2020-01-01", "appremtype", "2", "company.number", "C1",
            "adminorg.number", "D1", "rappointtype", "RT1", "postype", "PT1", "ismainpost", "1"));
        ImportLog log = EntryImporter.importRows(view, "apprementry", rows);

        // Row 1 is refused because E002 was seeded as having left.
        assertEquals("人员已离职，请核实数据。", log.getRowLogs().get(1));
        assertEquals("“用工开始日期”时间转换异常，请核实数据。", log.getRowLogs().get(2));
        assertEquals("非干部人员无法免职，请核实数据。", log.getRowLogs().get(3));
        // Rows with errors are not added, so of four rows only row 0 reaches the entry. Its
        // employee is resolved from E001 to zhang and its position from P1.
        assertFalse(log.getRowLogs().containsKey(0));
        assertEquals(1, view.getModel().getEntryRowCount("apprementry"));
        assertEquals(zhang, ((DynamicObject) view.getModel().getValue("employee", 0)).getPkValue());
        assertEquals(position, ((DynamicObject) view.getModel().getValue("position", 0)).getPkValue());

        // Saving persists the single row, and the reloaded entry keeps the appointment type given
        // as AT1.
        Driver.itemClick(view, "tbmain", "saveentry");
        DynamicObject stored = Store.load(FORM, view.getModel().getPKValue());
        assertEquals(1, stored.getDynamicObjectCollection("apprementry").size());
        assertEquals("AT1", stored.getDynamicObjectCollection("apprementry").get(0).getString("aappointtype.number"));
    }
}
