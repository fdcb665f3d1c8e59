package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** R1 the registration bill: licence-checked employee pick, entries from the employee's positions. */
public class AppRemRegBillTest {
    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    @Test
    public void employeePickIsRefusedAndTypeFillsEntriesBehindTheCheck() {
        AppRemRegData d = AppRemRegData.cadre();
        FormView view = Driver.open("soecadm_appremreg");
        assertEquals(1, view.getModel().getEntryEntity("aentryentity").size());
        assertFalse(view.isVisible("initiatelab"));
        Driver.pickF7(view, "employee", -1, d.employee);
        assertNull(view.getModel().getValue("employee"));
        assertTrue(Driver.lastMessage(view).contains("没有可用的许可"), Driver.messages(view).toString());

        FormView bill = Driver.openBill("soecadm_appremreg", d.bill(null));
        Driver.setValue(bill, "appremtype", "0");
        DynamicObjectCollection current = bill.getModel().getEntryEntity("ientryentity");
        assertEquals(1, current.size());
        assertEquals("处长", current.get(0).getDynamicObject("iposition").getString("name"));
        DynamicObject removal = bill.getModel().getEntryEntity("rentryentity").get(0);
        assertEquals("处级", removal.getDynamicObject("rcadrecategory").getString("name"));
        assertTrue(bill.isVisible("iposition"));
        assertFalse(bill.isVisible("istposition"));
        assertTrue(bill.isVisible("prodismissalflex"));
    }

    @Test
    public void presubmitSavesThenFlowConfirmSubmitsAndMakesAffairs() {
        AppRemRegData d = AppRemRegData.cadre();
        AppRemRegData.seed("soecadm_activityscheme", "name", "任免方案", "enable", "1");
        long id = d.bill("0");
        FormView bill = Driver.openBill("soecadm_appremreg", id);
        Driver.operate(bill, "presubmit");
        FormView flow = Driver.lastShown(bill);
        assertEquals("soecadm_showflow", flow.getFormId(), Driver.messages(bill).toString());
        DynamicObject saved = Store.load("soecadm_appremreg", id);
        assertEquals("办公室局长", saved.getString("apositionname"));
        assertEquals("办公室处长", saved.getString("rpositionname"));
        assertEquals(d.dept, saved.getDynamicObjectCollection("authorityentry").get(0).getLong("authorg.id"));
        assertEquals(1, saved.getDynamicObjectCollection("centryentity").size());

        Driver.closeDialog(flow, "btnok");
        saved = Store.load("soecadm_appremreg", id);
        assertEquals("B", saved.getString("billstatus"));
        assertEquals("B", saved.getString("appremstatus"));
        List<DynamicObject> affairs = Store.loadAll("soecadm_appremaffairs");
        assertEquals(2, affairs.size());
        assertTrue(affairs.stream().allMatch(a -> "1".equals(a.getString("noticestatus"))));
    }

    @Test
    public void confirmTransferKeepsTheNewPostAndMoveDate() {
        AppRemRegData d = AppRemRegData.cadre();
        long id = d.bill("0");
        DynamicObject reg = Store.load("soecadm_appremreg", id);
        reg.set("movestatus", "A");
        reg.set("appremstatus", "B");
        reg.getDynamicObjectCollection("aentryentity").get(0).set("aacteffdate", day(10));
        Store.save(reg);
        FormView bill = Driver.openBill("soecadm_appremreg", id);
        Driver.operate(bill, "confirmtran");
        FormView confirm = Driver.lastShown(bill);
        assertEquals("张三", confirm.getModel().getValue("name"));
        assertEquals(d.newPosition, ((DynamicObject) confirm.getModel().getValue("pposition")).getLong("id"));
        Driver.setValue(confirm, "realmovedate", day(12));
        Driver.click(confirm, "btnok");
        assertTrue(Driver.lastMessage(confirm).contains("实际调动日期应早于任职实际生效日期"));
        Driver.setValue(confirm, "realmovedate", day(3));
        Driver.click(confirm, "btnok");
        assertEquals("success: 确认调动成功。", Driver.lastMessage(bill));
        DynamicObject saved = Store.load("soecadm_appremreg", id);
        assertEquals("B", saved.getString("movestatus"));
        assertEquals(d.dept, saved.getLong("porg.id"));
        assertEquals(day(3), saved.getDate("realmovedate"));
    }

    static java.util.Date day(int fromToday) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        c.add(java.util.Calendar.DATE, fromToday);
        return c.getTime();
    }
}
