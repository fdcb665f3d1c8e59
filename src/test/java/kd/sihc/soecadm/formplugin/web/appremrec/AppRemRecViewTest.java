/*
 * Tests the record's preview form soecadm_appremrec_view in three settings. Embedded in the audit
 * page, it is read-only. Standalone, it picks a print template and submits the record after a
 * confirm. It also carries an attachment panel fed by files saved on the registration's page.
 * setUp seeds a registration, a record in status "A", two templates for the record's bill form and
 * a config row with recexam on. openView passes the record id, registration id, template id "tpl1"
 * and a type.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import static kd.sihc.soecadm.formplugin.web.appremrec.RecData.id;
import static kd.sihc.soecadm.formplugin.web.appremrec.RecData.registration;
import static kd.sihc.soecadm.formplugin.web.appremrec.RecData.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** E2 the audit page, E3 the preview with its template and submit, E6 the attachment panel. */
public class AppRemRecViewTest {
    private DynamicObject reg;
    private DynamicObject rec;
    private DynamicObject tpl1;
    private DynamicObject tpl2;

    @BeforeEach
    public void setUp() {
        Driver.reset();
        PermissionServiceHelper.clear();
        RequestContext.get().setCurrUserId(7L);
        reg = registration("张三");
        rec = seed("soecadm_appremrec", "appremregid", id(reg), "billstatus", "A");
        // Templates are matched by their templateid string, so openView's printtplid "tpl1"
        // selects this row.
        tpl1 = seed("bos_manageprinttpl", "number", "1", "name", "纪实表A", "billformid", "soecadm_appremrec",
            "templateid", "tpl1");
        tpl2 = seed("bos_manageprinttpl", "number", "2", "name", "纪实表B", "billformid", "soecadm_appremrec",
            "templateid", "tpl2");
        seed("soebs_sihcconfig", "recexam", true);
    }

    private FormView openView(String type) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_appremrec_view");
        p.setCustomParam("id", id(rec));
        p.setCustomParam("appremregid", id(reg));
        p.setCustomParam("printtplid", "tpl1");
        p.setCustomParam("type", type);
        return Driver.open(p);
    }

    @Test
    public void auditPageEmbedsThePreviewReadOnly() {
        // A submitted record ("B") with tpl2 saved as its template.
        rec.set("billstatus", "B");
        rec.set("printtemplateid", "tpl2");
        Store.save(rec);
        FormShowParameter home = new FormShowParameter();
        // The audit page is shown from a wf_flowchart opened with type toHandle. Although edit
        // status is requested, it opens in view and embeds the preview in flexpanelap24.
        home.setFormId("wf_flowchart");
        home.setCustomParam("type", "toHandle");
        FormView parent = Driver.open(home);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("soecadm_appremrec_audit");
        p.setPkId(id(rec));
        p.setStatus(OperationStatus.EDIT);
        parent.showForm(p);
        FormView audit = Driver.lastShown(parent);
        assertEquals(OperationStatus.VIEW, audit.getStatus());
        FormView view = Driver.lastShown(audit);
        assertEquals("soecadm_appremrec_view", view.getEntityId());
        assertEquals("flexpanelap24", view.getFormShowParameter().getOpenStyle().getTargetKey());
        // a submitted record shows its saved template and, opened to handle, hides the panels
        assertEquals(id(tpl2), ((DynamicObject) view.getModel().getValue("printtemplate")).getPkValue());
        assertFalse(view.isVisible("flexpanelap"));
        assertFalse(view.isVisible("bar_submit"));
        assertFalse(view.isEnabled("printtemplate"));
    }

    @Test
    public void previewPicksTemplateAndSubmitsAfterConfirm() {
        // Grants user 7 the permission item that the submit below depends on.
        PermissionServiceHelper.grant(7L, "soecadm_appremrec", "3MU2K63F5P5Q");
        FormView v = openView(null);
        assertEquals(id(tpl1), ((DynamicObject) v.getModel().getValue("printtemplate")).getPkValue());
        // The iframe src is kept so the template change can be seen: picking tpl2 must change it.
        String src1 = (String) v.getControl("iframeap").getState().get("src");
        assertTrue(v.isVisible("bar_submit"));
        assertFalse(v.isVisible("bar_edit"));

        assertTrue(Driver.pickF7(v, "printtemplate", -1, id(tpl2)));
        assertNotEquals(src1, v.getControl("iframeap").getState().get("src"));

        // Submit first asks for a confirm because the registration is not finished. Answering Yes
        // stores status "B" and the picked template id "tpl2".
        Driver.itemClick(v, "toolbarap", "bar_submit");
        assertTrue(Driver.lastMessage(v).startsWith("confirm: 任免登记还未完成"));
        Driver.answer(v, MessageBoxResult.Yes);
        DynamicObject stored = Store.load("soecadm_appremrec", id(rec));
        assertEquals("B", stored.getString("billstatus"));
        assertEquals("tpl2", stored.getString("printtemplateid"));
        assertTrue(Driver.messages(v).contains("success: 提交审批成功。"));

        // submitted: neither edit nor submit goes on
        Driver.itemClick(v, "toolbarap", "bar_submit");
        assertEquals("tip: 仅单据状态为暂存/待重新提交的单据允许提交。", Driver.lastMessage(v));
    }

    @Test
    public void terminatedRegistrationBlocksEditAndTemplatesAreLimitedToTheBill() {
        // A template for another bill form cannot be picked; the third stored template is that
        // one, so pickF7 returns false.
        seed("bos_manageprinttpl", "number", "3", "name", "其他", "billformid", "soecadm_appremreg", "templateid", "x");
        FormView v = openView(null);
        assertFalse(Driver.pickF7(v, "printtemplate", -1,
            id(Store.loadAll("bos_manageprinttpl").get(2))));
        // appremstatus "D" marks the registration terminated, and edit is refused.
        reg.set("appremstatus", "D");
        Store.save(reg);
        Driver.itemClick(v, "toolbarap", "bar_edit");
        assertEquals("tip: 任免登记已终止，无法修改。", Driver.lastMessage(v));
    }

    @Test
    public void attachmentsShowCountPreviewAndDownload() {
        // With no files the collapsed view is hidden and the empty-state image shows.
        FormView empty = openView(null);
        assertFalse(empty.isVisible("retractview"));
        assertTrue(empty.isVisible("image"));

        // the files uploaded on the registration's page and saved
        FormView regForm = Driver.openBill("soecadm_appremreg", id(reg));
        // Two files uploaded and saved on the registration's page become the two entry rows and
        // the count "2" on the record's preview.
        for (String name : new String[] {"a.docx", "b.docx"}) {
            regForm.<kd.bos.form.control.AttachmentPanel>getControl("attachmentpanelap").upload(RecData.map("uid",
                name, "name", name, "url", "/tempfile/download?id=" + name));
        }
        Driver.operate(regForm, "save");
        FormView v = openView(null);
        assertEquals(2, v.getModel().getEntryEntity("entryentity").size());
        assertEquals("2", ((Label) v.getControl("totalretract")).getText());
        assertTrue(v.isVisible("retractview"));
        Driver.click(v, "retract");
        assertTrue(v.isVisible("spreadview"));

        // Row 1 is selected and its link clicked, so the single download is the second file,
        // b.docx.
        Driver.selectEntryRows(v, "entryentity", 1);
        ((kd.bos.form.control.EntryGrid) v.getControl("entryentity")).hyperLinkClick("activeattcahment", 1);
        assertTrue(v.getDownloads().get(0).contains("b.docx"));

        // Batch download needs its own permission item: refused first, then after the grant it
        // adds a .zip as the second download.
        Driver.click(v, "download");
        assertEquals("error: 无干部选拔任用纪实表的“下载附件”权限，请联系管理员。", Driver.lastMessage(v));
        PermissionServiceHelper.grant(7L, "soecadm_appremrec", "1Z3XAIKM8D4X");
        Driver.click(v, "download");
        assertEquals(2, v.getDownloads().size());
        assertTrue(v.getDownloads().get(1).contains(".zip"));

        // the file is taken off the registration's page meanwhile
        FormView again = Driver.openBill("soecadm_appremreg", id(reg));
        again.<kd.bos.form.control.AttachmentPanel>getControl("attachmentpanelap").remove(RecData.map("uid", "b.docx"));
        Driver.operate(again, "save");
        Driver.click(v, "download");
        assertEquals("tip: 附件已不存在，无法下载。", Driver.lastMessage(v));
    }
}
