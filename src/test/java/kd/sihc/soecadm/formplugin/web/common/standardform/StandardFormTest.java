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

/** C11 standard forms: export from a list and from a bill's entries through the template picker, and the preview. */
public class StandardFormTest {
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
        seed("soebs_wordfiletmp", "name", name, "bosprinttemplate", print, "bizscenario", "stdform", "mapfields", fields);
        return print;
    }

    @BeforeEach
    public void setUp() {
        Driver.reset();
        PermissionServiceHelper.clear();
        RequestContext.get().setCurrUserId(7L);
    }

    @Test
    public void listExportsTheChosenTemplateForEachSelectedRow() {
        Object print = template("soecadm_pubper", "任前公示表", "fullname,investsit");
        Object p1 = seed("hrpi_person", "name", "张三", "headsculpture", "pic/1.png");
        Object a = seed("soecadm_pubper", "person", p1, "fullname", "张三", "investsit", "属实");
        Object b = seed("soecadm_pubper", "fullname", "李四");
        ListView list = Driver.openList("soecadm_pubper");
        assertTrue(list.isVisible("bar_stdtplexp"));
        Driver.select(list, a, b);
        Driver.itemClick(list, "toolbarap", "bar_stdtplexp");
        FormView picker = Driver.lastShown(list);
        assertEquals("soecadm_selectbosprint", picker.getEntityId());
        assertEquals(1, picker.getModel().getEntryEntity("entryentity").size());
        FormView heads = Driver.lastShown(picker);
        assertEquals("pic/1.png", heads.getModel().getValue("picturefield", 0));
        assertEquals("李四", heads.getModel().getValue("name", 1));

        Driver.operate(picker, "ok");
        assertEquals("error: 无“待公示人员”的“制式文件导出”权限，请联系管理员。".replace("待公示人员", "公示人员"),
            Driver.lastMessage(picker));
        Driver.operate(picker, "ok");
        PermissionServiceHelper.grant(7L, "soecadm_pubper", EXPORT);
        Driver.operate(picker, "ok");
        assertEquals("tip: 请选择要执行的数据。", Driver.lastMessage(picker));
        Driver.selectEntryRows(picker, "entryentity", 0);
        Driver.operate(picker, "ok");
        assertTrue(picker.isClosed());
        assertEquals(2, list.getDownloads().size());
        assertTrue(list.getDownloads().get(0).contains("任前公示表_张三.docx"));
        assertEquals(print, Store.loadAll("soebs_wordfiletmp").get(0).getLong("bosprinttemplate_id"));
    }

    @Test
    public void billExportsSelectedEntriesWithTheirPersonsHeads() {
        template("soecadm_pubbat", "公示名单", "pubpername,pubmode");
        Object person = seed("hrpi_person", "name", "张三", "headsculpture", "pic/z.png");
        Object per = seed("soecs_appremperson", "name", "张三", "person", person);
        DynamicObject bat = Store.newObject("soecadm_pubbat");
        bat.set("pubmode", "网站");
        DynamicObject row = bat.getDynamicObjectCollection("per_entity").addNew();
        row.set("appremper", per);
        row.set("pubpername", "张三");
        Store.save(bat);
        FormView v = Driver.openBill("soecadm_pubbat", bat.getPkValue());
        assertTrue(v.isVisible("bar_stdtplexp"));

        Driver.itemClick(v, "toolbarap", "bar_stdtplexp");
        assertEquals("error: 无“公示批次”的“制式文件导出”权限，请联系管理员。", Driver.lastMessage(v));
        PermissionServiceHelper.grant(7L, "soecadm_pubbat", EXPORT);
        Driver.itemClick(v, "toolbarap", "bar_stdtplexp");
        assertEquals("tip: 请选择要执行的数据。", Driver.lastMessage(v));

        Driver.selectEntryRows(v, "per_entity", 0);
        Driver.itemClick(v, "toolbarap", "bar_stdtplexp");
        FormView picker = Driver.lastShown(v);
        assertEquals("pic/z.png", Driver.lastShown(picker).getModel().getValue("picturefield", 0));
        Driver.selectEntryRows(picker, "entryentity", 0);
        Driver.operate(picker, "ok");
        assertEquals(1, v.getDownloads().size());
        assertTrue(v.getDownloads().get(0).contains("公示名单_"));
    }

    @Test
    public void templatePagePreviewsTheOpenersTemplates() {
        Object t1 = template("soecadm_pubbat", "A", "pubmode");
        Object t2 = template("soecadm_pubbat", "B", "pubmode");
        Object other = template("soecadm_pubper", "C", "fullname");
        DynamicObject bat = Store.newObject("soecadm_pubbat");
        Store.save(bat);
        FormView bill = Driver.openBill("soecadm_pubbat", bat.getPkValue());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_stdformtpl");
        p.setCustomParam("rptTitle", "公示标准表");
        p.setCustomParam("pkids", Arrays.asList(bat.getPkValue()));
        bill.showForm(p);
        FormView tpl = Driver.lastShown(bill);
        assertEquals("公示标准表", ((Label) tpl.getControl("labelap")).getText());
        assertEquals(t1, ((DynamicObject) tpl.getModel().getValue("printtemplate")).getPkValue());
        Object src = tpl.getControl("iframeap").getState().get("src");
        assertFalse(Driver.pickF7(tpl, "printtemplate", -1, other));
        assertTrue(Driver.pickF7(tpl, "printtemplate", -1, t2));
        assertEquals(String.valueOf(t2), tpl.getPageCache().get("printTemplateId"));
        assertNotEquals(src, tpl.getControl("iframeap").getState().get("src"));
    }
}
