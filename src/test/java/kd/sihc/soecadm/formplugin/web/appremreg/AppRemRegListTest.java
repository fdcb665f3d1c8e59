/*
 * Drives the registration list and the dialogs reached from it or from a bill, checking row
 * visibility, cells, messages, downloads and stored status. Every test starts from a reset Driver
 * with no granted permissions and user 7 as the current user. It then stores bills with reg, which
 * takes a type-1 bill from AppRemRegData and overwrites header fields from key/value pairs.
 * Permissions are granted partway through a test, so each step before a grant checks the refusal
 * and each step after it checks the allowed path.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** R4 the registration list: new, operation column, photos, supplementary-info page. */
public class AppRemRegListTest {
    /**
     * User 7 is the one the tests compare against: modifier 7 marks own drafts, modifier 8 another
     * user's, and data rules are set for user 7.
     */
    @BeforeEach
    public void setUp() {
        Driver.reset();
        PermissionServiceHelper.clear();
        RequestContext.get().setCurrUserId(7L);
    }

    /**
     * Values go to header fields only. A null value, as for employee in the attachment test,
     * passes through the map because HashMap accepts nulls.
     */
    private static long reg(AppRemRegData d, Object... kv) {
        long id = d.bill("1");
        DynamicObject reg = Store.load("soecadm_appremreg", id);
        AppRemRegData.values(kv).forEach(reg::set);
        Store.save(reg);
        return id;
    }

    @Test
    public void listRefusesNewAndShowsOperationsPhotosAndSupplementaryPage() {
        AppRemRegData d = AppRemRegData.cadre();
        DynamicObject person = Store.load("hrpi_person", Store.load("hrpi_employee", d.employee).getLong("person.id"));
        person.set("headsculpture", "/photo/zs.png");
        Store.save(person);
        // Only this bill is submitted and waiting for transfer, and only it links the person whose
        // photo was set above.
        long moving = reg(d, "appremstatus", "B", "movestatus", "A", "validstatus", "0", "hrperson", person.getPkValue());
        long added = reg(d, "appremstatus", "A", "isaddrecord", true, "modifier", 7L);
        // A draft last modified by user 8 is expected to be hidden from user 7's list, while user
        // 7's own supplementary draft is listed.
        long othersDraft = reg(d, "appremstatus", "A", "modifier", 8L);
        ListView list = Driver.openList("soecadm_appremreg");
        // New is refused with the licence error and opens nothing.
        Driver.operate(list, "new");
        assertTrue(Driver.lastMessage(list).startsWith("error: 没有可用的许可"), Driver.messages(list).toString());
        assertTrue(list.getShownForms().isEmpty());

        assertFalse(list.getRows().stream().anyMatch(r -> r.getPkValue().equals(othersDraft)));
        // The confirmtran and viewflow cells are both visible for the bill waiting for transfer
        // and both hidden for the supplementary draft.
        Map<Object, List<OperationColItem>> ops = list.getOperationCells("operationcolumnap", "confirmtran", "viewflow");
        assertTrue(ops.get(moving).get(0).isVisible() && ops.get(moving).get(1).isVisible());
        assertFalse(ops.get(added).get(0).isVisible() || ops.get(added).get(1).isVisible());
        // The first row's photo cell carries the person's headsculpture path, and that column is
        // fixed in the grid.
        Map<String, Object> photo = list.getCells("headsculpture").get(0);
        assertEquals("/photo/zs.png", photo.get("headsculpture"));
        List<Map<String, Object>> columns = ((BillList) list.getControl("billlistap")).getListFieldsControlColumns();
        assertTrue(columns.stream().anyMatch(c -> "headsculpture".equals(c.get("listFieldKey")) && (Boolean) c.get("fixed")));

        // The billno link of a supplementary record opens the supplementary form in view mode,
        // showing the employee and hiding the motion field.
        list.hyperLinkClick("billno", added);
        FormView sup = Driver.lastShown(list);
        assertEquals("soecadm_appremreg_sup", sup.getFormId());
        assertEquals(OperationStatus.VIEW, sup.getStatus());
        assertEquals(d.employee, ((DynamicObject) sup.getModel().getValue("employee")).getLong("id"));
        assertFalse(sup.isVisible("motionpre"));
    }

    /**
     * A data rule limited to the department admits the own bill and also a method-0 bill of
     * another org, but not the foreign bill. The method-0 path sets skipCheckDataPermission, and a
     * combined rule still blocks the delete of an own draft.
     */
    @Test
    public void dataRuleOnAuthorizingOrgsLetsMethodZeroAndOwnDraftsThrough() {
        AppRemRegData d = AppRemRegData.cadre();
        // A second org that none of the rules admits.
        long other = AppRemRegData.seed("haos_adminorghr", "name", "财务部", "boid", 9L);
        long own = reg(d, "appremstatus", "B");
        long foreign = reg(d, "appremstatus", "B");
        long method0 = reg(d, "appremstatus", "B", "appremmethod", "0");
        // Each bill gets a single authorising org: the department for own, and the other org for
        // both foreign and method0.
        for (long id : new long[] {own, foreign, method0}) {
            DynamicObject r = Store.load("soecadm_appremreg", id);
            r.getDynamicObjectCollection("authorityentry").clear();
            r.getDynamicObjectCollection("authorityentry").addNew().set("authorg", id == own ? d.dept : other);
            Store.save(r);
        }
        PermissionServiceHelper.setDataRule(7L, "soecadm_appremreg",
            new kd.bos.orm.query.QFilter("authorityentry.authorg", "in", java.util.Collections.singletonList(d.dept)));
        ListView list = Driver.openList("soecadm_appremreg");
        List<Object> shown = new java.util.ArrayList<>();
        list.getRows().forEach(r -> shown.add(r.getPkValue()));
        // method0 is listed although its org is outside the rule, while foreign, with the same
        // org, is not; the method is what admits method0.
        assertTrue(shown.contains(own) && shown.contains(method0) && !shown.contains(foreign), shown.toString());

        kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
        // Refresh on method0 puts skipCheckDataPermission into the option; refresh on foreign does
        // not.
        Driver.openBill("soecadm_appremreg", method0).invokeOperation("refresh", option);
        assertTrue(option.containsVariable("skipCheckDataPermission"));
        option = kd.bos.dataentity.OperateOption.create();
        Driver.openBill("soecadm_appremreg", foreign).invokeOperation("refresh", option);
        assertFalse(option.containsVariable("skipCheckDataPermission"));
        // the list lets the platform's data check pass the rows its widened rule admits
        Driver.select(list, method0, own);
        Driver.operate(list, "delete");
        assertNull(Store.load("soecadm_appremreg", method0));
        // a record of another authorised org with a method other than 0 is left to the platform's check
        Driver.select(list, foreign);
        option = kd.bos.dataentity.OperateOption.create();
        list.invokeOperation("delete", option);
        assertFalse(option.containsVariable("skipCheckDataPermission"));
        // The delete of foreign got no skip flag, and the record remains.
        assertTrue(Store.load("soecadm_appremreg", foreign) != null);

        // A combined rule: its other condition still holds back a delete of an own draft.
        long draft = reg(d, "appremstatus", "A", "modifier", 7L);
        DynamicObject r = Store.load("soecadm_appremreg", draft);
        r.getDynamicObjectCollection("authorityentry").addNew().set("authorg", d.dept);
        Store.save(r);
        // The rule now also requires status B. The draft has status A, so the rule fails despite
        // the department: no skip flag is set and the delete is refused with the data-permission
        // error.
        PermissionServiceHelper.setDataRule(7L, "soecadm_appremreg", new kd.bos.orm.query.QFilter("appremstatus", "=", "B")
            .and(new kd.bos.orm.query.QFilter("authorityentry.authorg", "in", java.util.Collections.singletonList(d.dept))));
        list = Driver.openList("soecadm_appremreg");
        Driver.select(list, draft);
        option = kd.bos.dataentity.OperateOption.create();
        list.invokeOperation("delete", option);
        assertFalse(option.containsVariable("skipCheckDataPermission"));
        assertEquals("error: 无“任免登记单”的数据权限，请联系管理员。", Driver.lastMessage(list));
        assertTrue(Store.load("soecadm_appremreg", draft) != null);
    }

    /**
     * Termination needs exactly one selected registration and opens a dialog asking for an
     * explanation. Confirming stores status D with the text, while closing the dialog without a
     * value changes nothing.
     */
    @Test
    public void terminationAsksForAnExplanationAndStopsTheRegistration() {
        AppRemRegData d = AppRemRegData.cadre();
        long a = reg(d, "appremstatus", "B");
        long b = reg(d, "appremstatus", "B");
        ListView list = Driver.openList("soecadm_appremreg");
        // With two rows selected, the operation stops with an error before any dialog opens.
        Driver.select(list, a, b);
        Driver.operate(list, "appremtermination");
        assertEquals("error: 只能选择一条数据终止。", Driver.lastMessage(list));
        Driver.select(list, a);
        Driver.operate(list, "appremtermination");
        FormView dialog = Driver.lastShown(list);
        Driver.setValue(dialog, "terminationexplain", "岗位调整");
        Driver.click(dialog, "btnok");
        assertEquals("success: 终止成功。", Driver.lastMessage(list));
        DynamicObject stopped = Store.load("soecadm_appremreg", a);
        assertEquals("D", stopped.getString("appremstatus"));
        assertEquals("岗位调整", stopped.getString("terminationexplain"));

        FormView bill = Driver.openBill("soecadm_appremreg", b);
        Driver.operate(bill, "appremtermination");
        // Closing with null leaves status B, so only a confirmed dialog terminates.
        Driver.closeDialog(Driver.lastShown(bill), null);
        assertEquals("B", Store.load("soecadm_appremreg", b).getString("appremstatus"));
        Driver.operate(bill, "appremtermination");
        FormView fromBill = Driver.lastShown(bill);
        Driver.setValue(fromBill, "terminationexplain", "撤销");
        Driver.click(fromBill, "btnok");
        assertEquals("D", Store.load("soecadm_appremreg", b).getString("appremstatus"));
    }

    /**
     * The appointment form export prefers the edited record over the bill's own position name.
     * Preview needs exactly one selected row, and downloads from the preview need the form
     * permission.
     */
    @Test
    public void appointmentFormIsExportedAndPreviewedWithItsPermission() throws Exception {
        AppRemRegData d = AppRemRegData.cadre();
        long id = reg(d, "appremstatus", "B", "apositionname", "办公室局长");
        // The edited record carries a position text that differs from apositionname, so finding it
        // in the outputs shows the edited record was used.
        AppRemRegData.seed("soebs_appedirecord", "billid", id, "nirenzhiwu", "局长（已编辑）", "jianli", "某校学习");
        ListView list = Driver.openList("soecadm_appremreg");
        // Nothing is selected yet, so preview stops with a tip.
        Driver.operate(list, "previewappointlist");
        assertEquals("tip: 只能选择一条数据预览。", Driver.lastMessage(list));
        Driver.select(list, id);
        Driver.operate(list, "exportappoint");
        // The export's first download is read as a file URI and decoded as UTF-8.
        String lrmx = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
            java.net.URI.create(list.getDownloads().get(0)))), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(lrmx.contains("<XingMing>张三</XingMing>") && lrmx.contains("<NiRenZhiWu>局长（已编辑）"), lrmx);
        Driver.operate(list, "previewappointlist");
        FormView preview = Driver.lastShown(list);
        assertEquals("预览任免审批表-张三", preview.getFormShowParameter().getCaption());
        // The form shown from the preview receives the person data as a custom parameter, and both
        // edited texts must appear in it.
        String persons = Driver.lastShown(preview).getFormShowParameter().getCustomParam("personList");
        assertTrue(persons.contains("局长（已编辑）") && persons.contains("某校学习"), persons);
        Driver.operate(preview, "downloadlrmx");
        // downloadlrmx is refused before the grant; after the grant, downloaddocx yields a .docx
        // file.
        assertEquals("error: 无“任免登记单”的“任免审批表”权限，请联系管理员。", Driver.lastMessage(preview));
        PermissionServiceHelper.grant(7L, "soecadm_appremreg", "32=9TZVHD=Y1");
        Driver.operate(preview, "downloaddocx");
        assertTrue(preview.getDownloads().get(0).endsWith(".docx"));
    }

    /**
     * Batch download counts attachments per selected bill, including files on activity bills
     * linked to the employee. It needs at least one activity chosen and zips the chosen files; the
     * single-bill dialog lists each file with its activity.
     */
    @Test
    public void attachmentsOfSelectedRegistrationsAreZippedByActivity() throws IOException {
        AppRemRegData d = AppRemRegData.cadre();
        long withFiles = reg(d, "appremstatus", "B");
        // This bill has no employee, so no activity bill is linked to it.
        long without = reg(d, "appremstatus", "B", "employee", null);
        // Links the employee to evaluation bill 99, whose attachment is seeded below with finterid
        // "99".
        AppRemRegData.seed("soecadm_orgprocess", "employee", d.employee, "billentity", "soecadm_demevalper", "billid", 99L,
            "activity", "民主测评");
        Map<String, Object> file = AppRemRegData.values("uid", "r1", "name", "登记表.docx", "url",
            CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("登记表.docx",
                new ByteArrayInputStream("登记表正文".getBytes(StandardCharsets.UTF_8)), 60));
        FormView regForm = Driver.openBill("soecadm_appremreg", withFiles);
        regForm.<kd.bos.form.control.AttachmentPanel>getControl("attachmentpanelap").upload(file);
        Driver.operate(regForm, "save");
        AppRemRegData.seed("bos_attachment", "fbilltype", "soecadm_demevalper", "finterid", "99",
            "fattachmentpanel", "attachmentpanelap", "filename", "测评表.docx", "url", "attachment/download.do?path=/a/2");
        ListView list = Driver.openList("soecadm_appremreg");
        Driver.select(list, withFiles, without);
        Driver.operate(list, "attbchdl_list");
        FormView dialog = Driver.lastShown(list);
        // Row 0 counts 2: the file uploaded on the bill plus the one on bill 99. Row 1 counts 0
        // for the bill without an employee.
        assertEquals("附件2", dialog.getModel().getValue("attamt", 0));
        assertEquals("附件0", dialog.getModel().getValue("attamt", 1));
        assertTrue(dialog.isVisible("soecadm_demevalper"));
        // With all activities unticked and none chosen, confirm gives a tip; ticking the
        // evaluation activity lets the dialog zip and close.
        Driver.setValue(dialog, "allactivity", false);
        Driver.click(dialog, "btnok");
        assertEquals("tip: 请至少选择一个“任免活动”下载附件。", Driver.lastMessage(dialog));
        Driver.setValue(dialog, "soecadm_demevalper", true);
        Driver.click(dialog, "btnok");
        assertTrue(dialog.getDownloads().get(0).contains(".zip") && dialog.isClosed(), dialog.getDownloads().toString());

        FormView bill = Driver.openBill("soecadm_appremreg", withFiles);
        Driver.operate(bill, "attbchdl");
        FormView single = Driver.lastShown(bill);
        // Row 1 holds the evaluation activity's file, and the label counts both files.
        assertEquals("民主测评", single.getModel().getValue("activityname", 1));
        assertEquals("共2个附件", ((kd.bos.form.control.Control) single.getControl("labelap")).getState().get("text"));
        ((kd.bos.form.control.EntryGrid) single.getControl("entryentity")).hyperLinkClick("attname", 1);
        // The file-name link of row 1 downloads that file's own URL rather than a zip.
        assertEquals("attachment/download.do?path=/a/2", single.getDownloads().get(0));
        Driver.selectEntryRows(single, "entryentity", 0, 1);
        Driver.click(single, "btnok");
        assertTrue(single.getDownloads().get(1).contains(".zip") && single.isClosed());
        ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache()
            .getInputStream(single.getDownloads().get(1)));
        // Every entry before the bill's own file must be the evaluation file. The loop stops at
        // the bill's file, whose content is then read back.
        for (ZipEntry e = zip.getNextEntry(); !e.getName().endsWith("登记表.docx"); e = zip.getNextEntry()) {
            assertTrue(e.getName().endsWith("测评表.docx"));
        }
        assertEquals("登记表正文", new java.util.Scanner(zip, "UTF-8").next());
    }

    /**
     * With two linked activities each holding a file, ticking only the evaluation activity still
     * produces a zip and closes the dialog.
     */
    @Test
    public void attachmentsOfChosenActivitiesDownloadAlsoWhenAnActivityHasNoBox() {
        AppRemRegData d = AppRemRegData.cadre();
        long id = reg(d, "appremstatus", "B");
        AppRemRegData.seed("soecadm_orgprocess", "employee", d.employee, "billentity", "soecadm_demevalper", "billid", 99L,
            "activity", "民主测评");
        AppRemRegData.seed("soecadm_orgprocess", "employee", d.employee, "billentity", "soecadm_demrecpre", "billid", 98L,
            "activity", "民主推荐");
        AppRemRegData.seed("bos_attachment", "fbilltype", "soecadm_demevalper", "finterid", "99",
            "fattachmentpanel", "attachmentpanelap", "filename", "测评表.docx", "url", "attachment/download.do?path=/a/2");
        AppRemRegData.seed("bos_attachment", "fbilltype", "soecadm_demrecpre", "finterid", "98",
            "fattachmentpanel", "attachmentpanelap", "filename", "推荐表.docx", "url", "attachment/download.do?path=/a/3");
        ListView list = Driver.openList("soecadm_appremreg");
        Driver.select(list, id);
        Driver.operate(list, "attbchdl_list");
        FormView dialog = Driver.lastShown(list);
        Driver.setValue(dialog, "allactivity", false);
        Driver.setValue(dialog, "soecadm_demevalper", true);
        Driver.click(dialog, "btnok");
        assertTrue(dialog.getDownloads().get(0).contains(".zip") && dialog.isClosed(), dialog.getDownloads().toString());
    }

    /**
     * A batch number cell shows a partial-success prefix when the batch has a failed row, and
     * opening the batch needs its permission. A batch submit that fails again leaves the batch
     * open with its status unchanged.
     */
    @Test
    public void batchNumbersShowPartialSuccessAndOpenTheBatchOnlyWithPermission() {
        AppRemRegData d = AppRemRegData.cadre();
        DynamicObject batch = Store.newObject("soecadm_batchapprem");
        batch.set("billno", "PL-1");
        batch.set("status", "B");
        // One row has submit status B and one has C; the C row carries the employee and type 1.
        batch.getDynamicObjectCollection("apprementry").addNew().set("submitstatus", "B");
        DynamicObject failed = batch.getDynamicObjectCollection("apprementry").addNew();
        failed.set("submitstatus", "C");
        failed.set("employee", d.employee);
        failed.set("appremtype", "1");
        Store.save(batch);
        AppRemRegData.seed("soebs_sihcconfig", "motionmanage", "1");
        long id = reg(d, "appremstatus", "B", "batchappremno", "PL-1");
        ListView list = Driver.openList("soecadm_appremreg");
        assertFalse(list.isVisible("batchapprem"));
        // The cell prefixes the batch number with the partial-success text.
        assertEquals("（部分成功）PL-1", list.getCells("batchappremno").get(0).get("batchappremno"));
        list.hyperLinkClick("batchappremno", id);
        // Without the batch permission, the link gives an error and opens nothing.
        assertEquals("error: 无“任免登记单”的“批量任免登记”权限，请联系管理员。", Driver.lastMessage(list));
        assertTrue(list.getShownForms().isEmpty());

        // with the permission the batch opens; the licence refuses the failed row again, so the submit fails, the
        // batch stays partly successful and open, and the list tells no success
        PermissionServiceHelper.grant(RequestContext.get().getCurrUserId(), "soecadm_batchapprem", "497989KT4K=8");
        list.hyperLinkClick("batchappremno", id);
        FormView opened = Driver.lastShown(list);
        assertEquals(batch.getPkValue(), opened.getModel().getPKValue());
        Driver.itemClick(opened, "tbmain", "batchsubmit");
        assertFalse(opened.isClosed());
        assertFalse(Driver.messages(list).contains("success: 提交成功。"));
        DynamicObject stored = Store.load("soecadm_batchapprem", batch.getPkValue());
        assertEquals("B", stored.getString("status"));
        // the rows keep their seq order: the failed row is the second
        assertEquals("没有可用的许可，请联系管理员。", stored.getDynamicObjectCollection("apprementry").get(1).getString("failreason"));
        // The failed resubmit created no registration: only the one from reg is stored.
        assertEquals(1, Store.loadAll("soecadm_appremreg").size());
    }
}
