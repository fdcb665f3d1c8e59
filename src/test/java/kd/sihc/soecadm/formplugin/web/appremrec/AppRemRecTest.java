/*
 * Tests the work-record bill form soecadm_appremrec: its tab groups of activities, the activity
 * page embedded for the lit one, the save permission, the publication tab's save, and the person
 * header. setUp seeds a registration and an activity group instance with activity 1030 marked
 * status and runstatus "1". It also creates a publication batch by saving a pubper through
 * PubData's input page, then seeds the record. openRecord opens the record in edit status, passing
 * already_open_edit_page, and every test goes through it.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import static kd.sihc.soecadm.formplugin.web.appremrec.RecData.id;
import static kd.sihc.soecadm.formplugin.web.appremrec.RecData.registration;
import static kd.sihc.soecadm.formplugin.web.appremrec.RecData.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soecadm.formplugin.web.disp.DispData;
import kd.sihc.soecadm.formplugin.web.publication.PubData;

/** E1 the work record with its activity tabs, E5 the publication tab's save, E7 the person head. */
public class AppRemRecTest {
    private DynamicObject reg;
    private DynamicObject rec;
    private DynamicObject pubPer;
    private DynamicObject pubBat;

    @BeforeEach
    public void setUp() {
        Driver.reset();
        PermissionServiceHelper.clear();
        // User 7 is the id the permission grants below are given to.
        RequestContext.get().setCurrUserId(7L);
        reg = registration("张三");
        // the flow has reached the publication (the preset activity 1030)
        DynamicObject ins = Store.newObject("soecadm_activitygroupins");
        // billid ties the activity instance to the registration, which is how the record finds its
        // lit activities.
        ins.set("billid", id(reg));
        DynamicObject row = ins.getDynamicObjectCollection("entryentity").addNew();
        row.set("activity", 1030L);
        row.set("status", "1");
        row.set("runstatus", "1");
        Store.save(ins);
        pubPer = seed("soecadm_pubper", "appremregid", id(reg), "fullname", "张三");
        FormView input = PubData.inputPage(id(pubPer));
        // Saving the input page creates the batch; its pk is read back from the page's model.
        Driver.operate(input, "bar_entersave");
        pubBat = Store.load("soecadm_pubbat", input.getModel().getPKValue());
        rec = seed("soecadm_appremrec", "appremregid", id(reg));
    }

    private FormView openRecord(Object alreadyOpen) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("soecadm_appremrec");
        p.setPkId(id(rec));
        p.setStatus(OperationStatus.EDIT);
        // With true, the record opens in view status with its title panel hidden, as the first
        // test asserts.
        p.setCustomParam("already_open_edit_page", alreadyOpen);
        return Driver.open(p);
    }

    @Test
    public void recordShowsTabsAndOpensTheLitActivityPage() {
        FormView v = openRecord(true);
        // Two groups are labelled and the third group's flex is hidden; the lit publication page
        // is shown at once in view status, with the person's name in its first row.
        assertEquals(OperationStatus.VIEW, v.getStatus());
        assertFalse(v.isVisible("titlepanelflex"));
        assertEquals("选拔任用", ((Label) v.getControl("grouplabelap0")).getText());
        assertEquals("其他", ((Label) v.getControl("grouplabelap1")).getText());
        assertFalse(v.isVisible("flexgroup2"));
        assertEquals("任职谈话", ((Label) v.getControl("activelabel1")).getText());
        FormView pub = Driver.lastShown(v);
        assertEquals("soecadm_rec_pub", pub.getEntityId());
        assertEquals(OperationStatus.VIEW, pub.getStatus());
        assertEquals("张三", pub.getModel().getValue("pubpername_rec", 0));

        // the convo activity was never lit: the no-link tip shows
        Driver.click(v, "flexactive1");
        assertTrue(v.isVisible("nodatatip"));
        assertTrue(v.isVisible("flex_nohj"));
        assertTrue(pub.isClosed());

        // Clicking the second group shows a soecadm_nodata page in localpagebox.
        Driver.click(v, "flexgroup1");
        assertTrue(v.isVisible("localpagebox"));
        assertEquals("soecadm_nodata", Driver.lastShown(v).getEntityId());
    }

    @Test
    public void dispatchAndConversationTabsOpenTheirBills() {
        DynamicObject ins = Store.load("soecadm_activitygroupins", Store.snapshots("soecadm_activitygroupins").get(0)
            .getPkValue());
        // Lights two more activities on the same instance, so that the second and first activity
        // tabs open real bills.
        for (long activity : new long[] {1040L, 1170L}) {
            DynamicObject row = ins.getDynamicObjectCollection("entryentity").addNew();
            row.set("activity", activity);
            row.set("status", "1");
            row.set("runstatus", "1");
        }
        Store.save(ins);
        DynamicObject convo = seed("soecadm_convo", "appremregid", id(reg), "fullname", "张三");
        // With outmsgoa on, the dispatch tab opens soecadm_rec_dispoa on the batch saved through
        // DispData from a waitdisp row.
        seed("soebs_sihcconfig", "outmsgoa", true);
        Object batch = DispData.saveBatch(id(seed("soecadm_waitdisp", "appremregid", id(reg)))).getModel().getPKValue();

        FormView v = openRecord(null);
        Driver.click(v, "flexactive2");
        FormView page = Driver.lastShown(v);
        assertEquals("soecadm_rec_dispoa", page.getFormId());
        assertEquals(batch, page.getModel().getPKValue());
        // Opened with null, the record hands edit status down to the dispatch page.
        assertEquals(OperationStatus.EDIT, page.getFormShowParameter().getStatus());

        Driver.click(v, "flexactive1");
        assertEquals("soecadm_rec_convo", Driver.lastShown(v).getFormId());
        assertEquals(id(convo), Driver.lastShown(v).getModel().getPKValue());
    }

    @Test
    public void saveOfTheRecordNeedsThePermission() {
        FormView v = openRecord(null);
        // Without a grant save_rec fails with a missing-permission message; after user 7 is
        // granted the permission item, the same operation succeeds.
        assertFalse(Driver.operate(v, "save_rec").isSuccess());
        assertTrue(Driver.lastMessage(v).contains("无干部选拔任用工作纪实表的“保存”权限"));

        PermissionServiceHelper.grant(7L, "soecadm_appremrec", "4715a0df000000ac");
        assertTrue(Driver.operate(v, "save_rec").isSuccess());
    }

    @Test
    public void publicationTabSavesItsEditsToTheBatchAndThePerson() {
        // Edits go into row 0 of the publication page. The save writes them to the pubper and to
        // the batch's per_entity row, and the page still holds a single row afterwards.
        FormView pub = Driver.lastShown(openRecord(null));
        Driver.setValue(pub, "isrecfb_rec", "1", 0);
        Driver.setValue(pub, "investsit_rec", "属实", 0);
        assertTrue(Driver.operate(pub, "save_rec").isSuccess());
        assertEquals("1", Store.load("soecadm_pubper", id(pubPer)).getString("isrecfb"));
        assertEquals("属实", Store.load("soecadm_pubper", id(pubPer)).getString("investsit"));
        assertEquals("1", Store.load("soecadm_pubbat", id(pubBat)).getDynamicObjectCollection("per_entity").get(0)
            .getString("isrecfb"));
        assertEquals(1, pub.getModel().getEntryEntity("per_entity_rec").size());

        // validstatus "2" marks the registration terminated: the save is refused with an error and
        // the new pubresult is not stored, so it stays "".
        reg.set("validstatus", "2");
        Store.save(reg);
        Driver.setValue(pub, "pubresult_rec", "1", 0);
        assertFalse(Driver.operate(pub, "save_rec").isSuccess());
        assertEquals("error: 任免登记已终止，无法保存。", Driver.lastMessage(pub));
        assertEquals("", Store.load("soecadm_pubper", id(pubPer)).getString("pubresult"));
    }

    @Test
    public void headShowsThePersonFromHrOrTheCadreFile() {
        DynamicObject person = Store.load("hrpi_person", reg.getLong("hrperson_id"));
        DynamicObject sex = seed("hbss_sex", "name", "男");
        DynamicObject diploma = seed("hbss_diploma", "name", "本科");
        person.set("gender", id(sex));
        // The 40L keeps the product in long; 40*366*24*3600*1000 is about 1.26e12, which is past
        // the int range. Using 366-day years puts the birthday about 30 days beyond 40 years ago
        // (14640 days against about 14610), so the age is 40, not 39.
        person.set("birthday", new java.util.Date(System.currentTimeMillis() - 40L * 366 * 24 * 3600 * 1000));
        Store.save(person);
        // The highest-degree education row supplies the header's education, and the folk and
        // attachment panels stay hidden.
        seed("hrpi_pereduexp", "person", id(person), "education", id(diploma), "ishighestdegree", "1");
        FormView v = openRecord(null);
        assertEquals("张三", v.getModel().getValue("fullname"));
        assertEquals(40, v.getModel().getValue("age"));
        assertEquals("男", ((DynamicObject) v.getModel().getValue("gender")).getString("name"));
        assertEquals("本科", ((DynamicObject) v.getModel().getValue("education")).getString("name"));
        assertFalse(v.isVisible("flex_folk"));
        assertFalse(v.isVisible("flex_attachment"));

        // with a cadre file, the age comes from its birthday and education needs the cadre flag
        seed("soebs_cadrefile", "person", id(person));
        seed("soebs_cadfilenontsprop", "person", id(person), "birthday",
            new java.util.Date(System.currentTimeMillis() - 30L * 366 * 24 * 3600 * 1000));
        v = openRecord(null);
        assertEquals(30, v.getModel().getValue("age"));
        assertFalse(v.isVisible("flex_education"));
        assertNull(v.getModel().getValue("education"));
    }
}
