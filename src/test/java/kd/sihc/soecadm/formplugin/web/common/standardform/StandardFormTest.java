/*
 * Tests standard-form export and the template preview. The toolbar item bar_stdtplexp on a list or
 * a bill opens the template picker soecadm_selectbosprint, and the picker in turn shows a form
 * with each selected row's head picture and name. Confirming first checks the export permission,
 * then requires a picked template row, and then downloads one .docx per selected row. On a bill,
 * the permission and entry-row checks run at the toolbar click instead. The preview page offers
 * only templates of the form that opened it and reloads its frame when the template changes.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soecadm.formplugin.web.appremreg.AppRemRegData;

/** C11 standard forms: export from a list and from a bill's entries through the template picker, and the preview. */
public class StandardFormTest {
    /**
     * The permission item granted for standard-form export. The refusal messages name it as
     * "制式文件导出".
     */
    private static final String EXPORT = "4=D3F9QGMJ/V";

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Object seed(String entity, Object... kv) {
        return Driver.seed(entity, map(kv)).getPkValue();
    }

    /** An enabled print template of the form and its standard form word template filling the fields. */
    private static Object template(String formId, String name, String fields) {
        Object print = seed("bos_manageprinttpl", "number", name, "name", name, "billformid", formId, "templateid", name);
        // The word template is tied to the print template by its primary key and to the "stdform"
        // scenario. The print template's key is returned because pickers and F7 selection compare
        // on it.
        seed("soebs_wordfiletmp", "name", name, "bosprinttemplate", print, "bizscenario", "stdform", "mapfields", fields);
        return print;
    }

    @BeforeEach
    public void setUp() {
        Driver.reset();
        PermissionServiceHelper.clear();
        // User 7 is the one the later grant calls give rights to, so the permission checks see
        // those grants.
        RequestContext.get().setCurrUserId(7L);
    }

    @Test
    public void listExportsTheChosenTemplateForEachSelectedRow() {
        template("soecadm_apprem", "任免审批表", "fullname,effectdate");
        Object p1 = seed("hrpi_person", "name", "张三", "headsculpture", "pic/1.png");
        Object a = seed("soecadm_apprem", "person", p1, "fullname", "张三");
        // This row has no person, so its heads row gets its name from fullname and has no picture.
        Object b = seed("soecadm_apprem", "fullname", "李四");
        ListView list = Driver.openList("soecadm_apprem");
        assertTrue(list.isVisible("bar_stdtplexp"));
        Driver.select(list, a, b);
        Driver.itemClick(list, "toolbarap", "bar_stdtplexp");
        FormView picker = Driver.lastShown(list);
        assertEquals("soecadm_selectbosprint", picker.getEntityId());
        // Only one template is seeded for soecadm_apprem, so the picker lists a single row.
        assertEquals(1, picker.getModel().getEntryEntity("entryentity").size());
        // The heads form is the one most recently shown by the picker, with its rows in selection
        // order.
        FormView heads = Driver.lastShown(picker);
        assertEquals("pic/1.png", heads.getModel().getValue("picturefield", 0));
        assertEquals("李四", heads.getModel().getValue("name", 1));

        Driver.operate(picker, "ok");
        // With no grant, confirming stops at the permission check before the template selection is
        // looked at.
        assertEquals("error: 无“任免明细”的“制式文件导出”权限，请联系管理员。", Driver.lastMessage(picker));
        PermissionServiceHelper.grant(7L, "soecadm_apprem", EXPORT);
        Driver.operate(picker, "ok");
        assertEquals("tip: 请选择要执行的数据。", Driver.lastMessage(picker));
        Driver.selectEntryRows(picker, "entryentity", 0);
        Driver.operate(picker, "ok");
        assertTrue(picker.isClosed());
        // Two selected rows give two downloads, each named as template name, underscore and
        // fullname, for example "任免审批表_张三.docx".
        assertEquals(2, list.getDownloads().size());
        assertTrue(list.getDownloads().get(0).contains("任免审批表_张三.docx"));

        // a selected row deleted meanwhile: the heads show the rows still there
        Store.delete("soecadm_apprem", a);
        Driver.itemClick(list, "toolbarap", "bar_stdtplexp");
        // Reaches the heads form two levels down: list, then the picker, then the form the picker
        // showed.
        FormView left = Driver.lastShown(Driver.lastShown(list));
        assertEquals(1, left.getModel().getEntryEntity("entryentity").size());
        assertEquals("李四", left.getModel().getValue("name", 0));
    }

    @Test
    public void billExportsSelectedEntriesWithTheirPersonsHeads() {
        template("soecadm_dispbatch", "任免通知", "fullname,dispbatchnumber");
        Object person = seed("hrpi_person", "name", "张三", "headsculpture", "pic/z.png");
        Object emp = seed("hrpi_employee", "name", "张三", "person", person, "businessstatus", "1");
        // The registration save returns the created record whose appremper the entry points at.
        // The head picture is then reached through appremper, its employee and that employee's
        // person.
        Object per = AppRemRegData.save(seed("soecadm_appremreg", "employee", emp, "appremmethod", "1"))
            .get("appremper");
        DynamicObject bat = Store.newObject("soecadm_dispbatch");
        bat.set("dispbatchnumber", "FW-1");
        DynamicObject row = bat.getDynamicObjectCollection("dispbatchapprem").addNew();
        row.set("appremper", per);
        row.set("fullname", "张三");
        Store.save(bat);
        FormView v = Driver.openBill("soecadm_dispbatch", bat.getPkValue());
        assertTrue(v.isVisible("bar_stdtplexp"));

        Driver.itemClick(v, "toolbarap", "bar_stdtplexp");
        assertEquals("error: 无“发文批次”的“制式文件导出”权限，请联系管理员。", Driver.lastMessage(v));
        PermissionServiceHelper.grant(7L, "soecadm_dispbatch", EXPORT);
        Driver.itemClick(v, "toolbarap", "bar_stdtplexp");
        // Once permission is granted, the next check on a bill is that at least one entry row is
        // selected.
        assertEquals("tip: 请选择要执行的数据。", Driver.lastMessage(v));

        Driver.selectEntryRows(v, "dispbatchapprem", 0);
        Driver.itemClick(v, "toolbarap", "bar_stdtplexp");
        FormView picker = Driver.lastShown(v);
        // "pic/z.png" comes from the person behind the entry's appremper.
        assertEquals("pic/z.png", Driver.lastShown(picker).getModel().getValue("picturefield", 0));
        Driver.selectEntryRows(picker, "entryentity", 0);
        Driver.operate(picker, "ok");
        assertEquals(1, v.getDownloads().size());
        assertTrue(v.getDownloads().get(0).contains("任免通知_张三.docx"));
    }

    @Test
    public void templatePagePreviewsTheOpenersTemplates() {
        Object t1 = template("soecadm_dispbatch", "A", "dispbatchnumber");
        Object t2 = template("soecadm_dispbatch", "B", "dispbatchnumber");
        Object other = template("soecadm_apprem", "C", "fullname");
        DynamicObject bat = Store.newObject("soecadm_dispbatch");
        Store.save(bat);
        FormView bill = Driver.openBill("soecadm_dispbatch", bat.getPkValue());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_stdformtpl");
        p.setCustomParam("rptTitle", "任免通知");
        // The page gets its title from rptTitle and the bills to render from pkids.
        p.setCustomParam("pkids", Arrays.asList(bat.getPkValue()));
        bill.showForm(p);
        FormView tpl = Driver.lastShown(bill);
        assertEquals("任免通知", ((Label) tpl.getControl("labelap")).getText());
        // The first template seeded for the opener's form, "A", is preselected.
        assertEquals(t1, ((DynamicObject) tpl.getModel().getValue("printtemplate")).getPkValue());
        // Keeps the frame source so the test can show that picking another template changes it.
        Object src = tpl.getControl("iframeap").getState().get("src");
        // Template "C" belongs to soecadm_apprem, so it is refused for a page opened from
        // soecadm_dispbatch.
        assertFalse(Driver.pickF7(tpl, "printtemplate", -1, other));
        assertTrue(Driver.pickF7(tpl, "printtemplate", -1, t2));
        // The chosen template's key is kept in the page cache as a string.
        assertEquals(String.valueOf(t2), tpl.getPageCache().get("printTemplateId"));
        assertNotEquals(src, tpl.getControl("iframeap").getState().get("src"));
    }
}
