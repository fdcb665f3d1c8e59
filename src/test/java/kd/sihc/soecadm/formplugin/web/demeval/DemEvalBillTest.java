/*
 * Tests the democratic evaluation bill in anonymous mode: account generation, evaluator checks,
 * export and the confirmations on mode switches. anonymousBill seeds the anonymous-account config,
 * opens a new bill, names it, switches it to anonymous with a confirmed prompt, and optionally
 * sets the evaluator limit. generateaccount creates accounts with the config's prefix and digit
 * count, continuing after the highest account already saved. The view and save operations check
 * that the account count and the evaluator total match the limit, and the export writes only the
 * account and password columns.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hrmp.hies.entry.formplugin.EntryExportFormPlugin;

/** D1 the evaluation bill: real-name or anonymous, evaluator scope, anonymous accounts; D10 their export. */
public class DemEvalBillTest {

    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * A count of 0 leaves the evaluator limit unset so that the missing-limit path can be tested.
     */
    private static FormView anonymousBill(int evaluators) {
        Driver.seed("soeem_anonconfig", map("anonmode", "10", "accountletter", "ZP", "accountnumdigit", 4,
            "pwdletter", 2, "pwdspecialsymbol", 1, "pwdnumdigit", 3));
        FormView bill = Driver.open("soecadm_demeval");
        Driver.setValue(bill, "name", "2026 年度测评");
        Driver.setValue(bill, "realorcryptonym", "2");
        // Switching to anonymous asks for confirmation; Yes keeps the switch.
        Driver.answer(bill, MessageBoxResult.Yes);
        if (evaluators > 0) {
            Driver.setValue(bill, "evaluatornummax", evaluators);
        }
        return bill;
    }

    @Test
    public void anonymousBillGeneratesItsAccounts() {
        DynamicObject org = Driver.seed("bos_org", map("name", "总部"));
        DynamicObject scen = Driver.seed("soeem_evalscen", map("id", 1010L));
        // Only this template carries the scene and object category "1". The other has category "2"
        // and no scene, and the F7 refuses it.
        DynamicObject ok = Driver.seed("soeem_evaltemp", map("createorg", org, "evalscen", new Object[] {scen.getPkValue()},
            "evalobjcat", "1"));
        DynamicObject other = Driver.seed("soeem_evaltemp", map("createorg", org, "evalobjcat", "2"));

        FormView bill = anonymousBill(3);
        assertEquals("新增民主测评", bill.getTitle());
        // The seeded config has anonmode "10", but the bill is expected to read "1".
        assertEquals("1", bill.getModel().getValue("anonmode"));
        assertTrue(bill.isVisible("flexpanelap"));
        assertFalse(bill.isVisible("evaluator"));
        Driver.setValue(bill, "org", org.getPkValue());
        assertFalse(Driver.pickF7(bill, "evaltemp", -1, other.getPkValue()));
        assertTrue(Driver.pickF7(bill, "evaltemp", -1, ok.getPkValue()));

        Driver.operate(bill, "generateaccount");
        DynamicObjectCollection accounts = bill.getModel().getEntryEntity("anonentry");
        // The limit of 3 produces exactly three accounts.
        assertEquals(3, accounts.size());
        // The prefix "ZP" is followed by a sequence padded to four digits, so the first account is
        // "ZP0001".
        assertEquals("ZP0001", accounts.get(0).getString("accountanon"));
        // The config asks for 2 letters, 1 special symbol and 3 digits, which makes 6 characters.
        assertEquals(6, accounts.get(2).getString("passwordanon").length());

        Driver.operate(bill, "save");
        DynamicObject saved = Store.load("soecadm_demeval", bill.getModel().getPKValue());
        assertEquals(3, saved.getDynamicObjectCollection("anonentry").size());
        assertEquals("2", saved.getString("realorcryptonym"));
    }

    @Test
    public void accountsAreExportedWithoutTheirIds() {
        FormView bill = anonymousBill(3);
        Driver.operate(bill, "generateaccount");
        Driver.operate(bill, "export_entrydata_hr");
        EntryExportFormPlugin.ExportFile file = EntryExportFormPlugin.file(bill.getDownloads().get(0));
        // The file name is the bill name, "_匿名账号_" and today's date as yyyyMMdd.
        assertEquals("2026 年度测评_匿名账号_" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()),
            file.fileName);
        assertEquals(Arrays.asList("账号", "密码"), file.header.stream().map(k -> k.getValue()).collect(
            java.util.stream.Collectors.toList()));
        // The third row holds "ZP0003" and its password and no id column.
        assertEquals(Arrays.asList("ZP0003", bill.getModel().getValue("passwordanon", 2)), file.rows.get(2));

        Driver.setValue(bill, "name", "");
        Driver.operate(bill, "export_entrydata_hr");
        // A blank name blocks the export, so the download count stays at 1.
        assertEquals("tip: 请按要求填写“名称”。", Driver.lastMessage(bill));
        assertEquals(1, bill.getDownloads().size());
    }

    @Test
    public void anonymousAccountsMustMatchTheEvaluatorLimit() {
        FormView bill = anonymousBill(0);
        Driver.operate(bill, "generateaccount");
        assertEquals("tip: 请按要求填写“评价者人数上限”。", Driver.lastMessage(bill));

        Driver.setValue(bill, "evaluatornummax", 2);
        Driver.operate(bill, "bar_view");
        // With a limit set but no accounts yet, the view operation asks for accounts first.
        assertEquals("tip: 请生成账号信息。", Driver.lastMessage(bill));
        Driver.operate(bill, "generateaccount");
        Driver.setValue(bill, "evaluatornummax", 4);
        Driver.operate(bill, "bar_view");
        // The two accounts made for a limit of 2 no longer match the raised limit of 4.
        assertTrue(Driver.lastMessage(bill).contains("已生成的账号总数与评价者人数上限不一致"));
        // accounts go on from the highest account already given out
        Driver.operate(bill, "generateaccount");
        Driver.operate(bill, "save");
        FormView next = anonymousBill(1);
        Driver.operate(next, "generateaccount");
        // After the save the highest account given out is ZP0004, so the next bill starts at
        // ZP0005.
        assertEquals("ZP0005", next.getModel().getValue("accountanon", 0));
        // a changed anonymous mode drops the accounts
        Driver.setValue(next, "anonmode", "2");
        assertEquals(0, next.getModel().getEntryRowCount("anonentry"));
    }

    @Test
    public void externalEvaluatorsAreCheckedAndSwitchingBackAsksFirst() {
        // An internal person holding the same phone that both outside rows will use.
        Driver.seed("hrpi_person", map("name", "张三", "phone", "13800000001"));
        FormView bill = anonymousBill(2);
        Driver.setValue(bill, "setexternaleval", "1");
        assertTrue(bill.isVisible("extevaluatorap"));
        Driver.operate(bill, "bar_view");
        assertEquals("tip: 请添加外部评价者。", Driver.lastMessage(bill));

        bill.getModel().batchCreateNewEntryRow("extevaluatorentity", 2);
        for (int row = 0; row < 2; row++) {
            Driver.setValue(bill, "evaluatorname", "外" + row, row);
            Driver.setValue(bill, "evaluatortel", "13800000001", row);
        }
        Driver.operate(bill, "save");
        assertEquals("message: 操作失败 手机号13800000001在内部人员系统中已存在。\r\n手机号13800000001在外部评价者中已存在。",
            Driver.lastMessage(bill));
        Driver.setValue(bill, "evaluatortel", "13900000002", 1);
        Driver.setValue(bill, "evaluatortel", "13900000003", 0);
        Driver.setValue(bill, "evaluatornummax", 5);
        Driver.operate(bill, "save");
        // Two outside evaluators do not match a limit of 5.
        assertTrue(Driver.lastMessage(bill).contains("评价者范围总数与人数上限不一致"));

        Driver.setValue(bill, "setexternaleval", "0");
        // Cancel puts the flag back to "1" and keeps both outside rows.
        Driver.answer(bill, MessageBoxResult.Cancel);
        assertEquals("1", bill.getModel().getValue("setexternaleval"));
        assertEquals(2, bill.getModel().getEntryRowCount("extevaluatorentity"));
        Driver.setValue(bill, "setexternaleval", "0");
        // Yes clears the outside rows and hides their panel.
        Driver.answer(bill, MessageBoxResult.Yes);
        assertEquals(0, bill.getModel().getEntryRowCount("extevaluatorentity"));
        assertFalse(bill.isVisible("extevaluatorap"));

        Driver.setValue(bill, "realorcryptonym", "1");
        Driver.answer(bill, MessageBoxResult.Cancel);
        // Cancelling the switch back to real name keeps the bill anonymous.
        assertEquals("2", bill.getModel().getValue("realorcryptonym"));
    }
}
