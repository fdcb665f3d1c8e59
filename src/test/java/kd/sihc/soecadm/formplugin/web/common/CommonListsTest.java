/*
 * Covers behaviour shared across activity pages, all run as user 11.
 * OperateResultNumberConvertName rewrites operation messages and bill numbers so each bill is
 * named by its person; AttachmentCheck stops an action while a page still has uploads pending.
 * Activity and waiting lists filter rows by operate status, data rule and authorised org, add an
 * SLA column, and let rows without an authorised org skip the data permission check. The
 * waiting-disposal head screen fills person data from personnel records, a cadre file or an
 * outsider's registration. Appointment forms export from selected registrations, and the
 * application entity splits its position rows into appointment and removal entries.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static kd.sihc.soecadm.formplugin.web.common.CommonDialogsTest.m;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soecadm.formplugin.web.appremreg.AppRemRegData;

/** C4 names in operation messages, C5 activity lists and edit pages, C6 photos and head screens, C7 appointment forms, C8 the application entity, C9 the upload check. */
public class CommonListsTest {
    /**
     * Milliseconds in an hour, 3,600,000.
     */
    private static final long HOUR = 3600L * 1000;

    @BeforeEach
    public void setUp() {
        Driver.reset();
        // The data rules set in the tests below are keyed on this user id.
        RequestContext.get().setCurrUserId(11L);
    }

    /** A stored bill with one row in each entry named, followed by the row's values. */
    @SuppressWarnings("unchecked")
    private static DynamicObject bill(String entity, Map<String, Object> values, Object... entryRows) {
        DynamicObject o = Store.newObject(entity);
        values.forEach(o::set);
        // entryRows alternates an entry name and a Map of one row's values, and each pair adds one
        // row. An odd count fails on entryRows[i + 1] and a non-Map value fails on the cast;
        // header values are set before the rows, and the bill is saved before it is returned.
        for (int i = 0; i < entryRows.length; i += 2) {
            ((Map<String, Object>) entryRows[i + 1]).forEach(o.getDynamicObjectCollection((String) entryRows[i]).addNew()::set);
        }
        Store.save(o);
        return o;
    }

    @Test
    public void operationMessagesNameTheBills() {
        DynamicObject per = Driver.seed("soecadm_demevalper", m("billno", "DP-001", "name", "张三"));
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        // The message begins with the bill number and a full-width colon, and billNos maps the pk
        // to that number.
        result.getValidateResult().addValidateError("DP-001：状态不是待测评。", per.getPkValue());
        Map<Object, String> billNos = new HashMap<>();
        billNos.put(per.getPkValue(), "DP-001");
        result.setBillNos(billNos);
        OperateResultNumberConvertName.processOperateInfoMessage(result, "soecadm_demevalper");
        // The number prefix is replaced by the stored bill's name, and billNos now holds the name
        // as well.
        assertEquals("张三：状态不是待测评。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("张三", result.getBillNos().get(per.getPkValue()));

        // an info without a bill keeps its message; a bill's id given as text is still named
        OperationResult mixed = new OperationResult();
        mixed.setSuccess(false);
        // An info with a null pk keeps its message unchanged.
        mixed.getValidateResult().addValidateError("DP-001：操作失败。", null);
        // A pk passed as a String still matches the stored bill.
        mixed.getValidateResult().addValidateError("DP-001：状态不是待测评。", String.valueOf(per.getPkValue()));
        OperateResultNumberConvertName.processOperateInfoMessage(mixed, "soecadm_demevalper");
        assertEquals("DP-001：操作失败。", mixed.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("张三：状态不是待测评。", mixed.getAllErrorOrValidateInfo().get(1).getMessage());

        // the upload check stops an action while the page still uploads
        FormView page = Driver.open("soecadm_rec_convo");
        // An empty anonymous body suffices because attachmentUploadCheck already has an
        // implementation.
        AttachmentCheck check = new AttachmentCheck() {
        };
        // The one-element array lets the lambda record that the cancel callback ran.
        boolean[] cancelled = {false};
        assertFalse(check.attachmentUploadCheck(page, () -> cancelled[0] = true));
        // A page cache entry under "UploadingAtt" plus the page id, holding a non-empty uid array,
        // marks an upload in progress.
        page.getPageCache().put("UploadingAtt" + page.getPageId(), "[{\"uid\":\"1\"}]");
        // With that entry present, the check returns true, runs the callback and shows the tip.
        assertTrue(check.attachmentUploadCheck(page, () -> cancelled[0] = true));
        assertTrue(cancelled[0]);
        assertEquals("tip: 附件上传中，请稍后再试。", Driver.lastMessage(page));
    }

    @Test
    public void activityListShowsOperableRowsWithinThePermittedOrgsAndTheirSla() {
        DynamicObject org1 = Driver.seed("bos_org", m("name", "一处"));
        DynamicObject org2 = Driver.seed("bos_org", m("name", "二处"));
        // The end time is 50.5 hours ahead: 48 hours make 2 days, 2 hours remain and then 30
        // minutes, so the SLA text starts with 2 days 2 hours.
        Date end = new Date(System.currentTimeMillis() + 50 * HOUR + HOUR / 2);
        DynamicObject mine = bill("soecadm_convo", m("fullname", "甲", "operatestatus", "1", "endtime", end),
            "authentry", m("authorg", org1.getPkValue()));
        // This row is authorised only for org2, outside user 11's rule, so it is hidden.
        bill("soecadm_convo", m("fullname", "乙", "operatestatus", "1"), "authentry",
            m("authorg", org2.getPkValue()), "perpositionentity", m("adminorg", org2.getPkValue()));
        // Operate status "0" keeps this row out of the list.
        bill("soecadm_convo", m("fullname", "丙", "operatestatus", "0"));
        // This row has no authorised org, so the data rule does not hide it; with activitystatus
        // "2" it gets no SLA despite its end time.
        DynamicObject open = bill("soecadm_convo", m("fullname", "丁", "operatestatus", "1",
            "activitystatus", "2", "endtime", end));
        PermissionServiceHelper.setDataRule(11L, "soecadm_convo",
            new QFilter("authentry.authorg", "in", Arrays.asList(org1.getPkValue())));

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("soecadm_convo");
        // The isTrackDetails parameter is expected to hide the close button.
        p.setCustomParam("isTrackDetails", true);
        ListView list = (ListView) Driver.open(p);
        assertFalse(list.isVisible("tblclose"));
        List<Object> shown = list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Only the org1 row and the row without an org remain, in that order.
        assertEquals(Arrays.asList(mine.getPkValue(), open.getPkValue()), shown);
        List<Map<String, Object>> cells = list.getCells("sla");
        assertTrue(String.valueOf(cells.get(0).get("sla")).startsWith("2天2小时"), String.valueOf(cells));
        assertNull(cells.get(1).get("sla"));
        // Every fullname column must be fixed.
        assertTrue(list.getListColumns().stream().filter(c -> "fullname".equals(c.getListFieldKey()))
            .allMatch(IListColumn::isFixed));

        // rows without an authorised org skip the data permission check of the operation
        OperateOption option = OperateOption.create();
        Driver.select(list, open.getPkValue());
        list.invokeOperation("refresh", option);
        // An operation on a row with no authorised org gets skipCheckDataPermission "true"; on the
        // org1 row the variable is absent.
        assertEquals("true", option.getVariableValue("skipCheckDataPermission"));
        OperateOption mineOption = OperateOption.create();
        Driver.select(list, mine.getPkValue());
        list.invokeOperation("refresh", mineOption);
        assertFalse(mineOption.containsVariable("skipCheckDataPermission"));

        // The edit page of such a row also sets the variable when saving.
        FormView edit = Driver.openBill("soecadm_convo", open.getPkValue());
        OperateOption editOption = OperateOption.create();
        edit.invokeOperation("save", editOption);
        assertEquals("true", editOption.getVariableValue("skipCheckDataPermission"));
    }

    @Test
    public void orgListsAndLookupOnlyLists() {
        DynamicObject org1 = Driver.seed("bos_org", m("name", "一处"));
        DynamicObject org2 = Driver.seed("bos_org", m("name", "二处"));
        DynamicObject mine = Driver.seed("soecadm_waitdisp", m("adminorg", org1.getPkValue()));
        Driver.seed("soecadm_waitdisp", m("adminorg", org2.getPkValue()));
        // A row without an adminorg is shown despite the rule, and its operations skip the
        // permission check.
        DynamicObject none = Driver.seed("soecadm_waitdisp", m("fullname", "无组织"));
        PermissionServiceHelper.setDataRule(11L, "soecadm_waitdisp",
            new QFilter("adminorg", "in", Arrays.asList(org1.getPkValue())));
        ListView list = Driver.openList("soecadm_waitdisp");
        assertEquals(Arrays.asList(mine.getPkValue(), none.getPkValue()),
            list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        OperateOption option = OperateOption.create();
        Driver.select(list, none.getPkValue());
        list.invokeOperation("refresh", option);
        assertEquals("true", option.getVariableValue("skipCheckDataPermission"));

        Driver.seed("soecadm_convo", m("fullname", "谈话"));
        // convof7 shows nothing as a plain list but returns the stored conversation when opened as
        // a lookup.
        assertTrue(Driver.openList("soecadm_convof7").getRows().isEmpty());
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId("soecadm_convof7");
        lookup.setLookUp(true);
        assertEquals(1, ((ListView) Driver.open(lookup)).getRows().size());
    }

    @Test
    public void headScreenOfAnInternalPersonAndListPhotos() {
        DynamicObject sex = Driver.seed("hbss_sex", m("name", "男"));
        DynamicObject folk = Driver.seed("hbss_nationality", m("name", "汉族"));
        DynamicObject edu = Driver.seed("hbss_diploma", m("name", "本科"));
        // The birthday is 40 years and one day ago, so it has already passed this year and the age
        // is 40.
        DynamicObject person = Driver.seed("hrpi_person", m("name", "张三", "gender", sex.getPkValue(), "folk",
            folk.getPkValue(), "headsculpture", "/photo/zs.png",
            "birthday", java.sql.Date.valueOf(java.time.LocalDate.now().minusYears(40).minusDays(1))));
        Driver.seed("hrpi_pereduexp", m("person", person.getPkValue(), "education", edu.getPkValue(),
            "ishighestdegree", "1"));
        // Type "0" with a person is the internal case. The head screen reads gender, folk, photo
        // and age from the person, and education from the record flagged ishighestdegree.
        DynamicObject per = Driver.seed("soecs_appremperson", m("type", "0", "person", person.getPkValue()));
        DynamicObject row = Driver.seed("soecadm_waitdisp", m("appremper", per.getPkValue(), "person",
            person.getPkValue()));
        Driver.seed("soecadm_waitdisp", m("fullname", "无照片"));

        FormView head = Driver.openBill("soecadm_waitdisp", row.getPkValue());
        assertEquals(sex.getPkValue(), ((DynamicObject) head.getModel().getValue("gender")).getPkValue());
        assertEquals(folk.getPkValue(), ((DynamicObject) head.getModel().getValue("folk")).getPkValue());
        assertEquals("40", String.valueOf(head.getModel().getValue("age")));
        assertEquals(edu.getPkValue(), ((DynamicObject) head.getModel().getValue("education")).getPkValue());
        // For an internal person the attachment panel is hidden, and the creation time label gets
        // a text.
        assertFalse(head.isVisible("flex_attachment"));
        assertTrue(((kd.bos.form.control.Label) head.getControl("createtimelabel")).getText() != null);

        List<Map<String, Object>> cells = Driver.openList("soecadm_waitdisp").getCells("headsculpture");
        // The list photo column shows the person's photo for the first row and is empty for the
        // row without a person.
        assertEquals("/photo/zs.png", cells.get(0).get("headsculpture"));
        assertTrue(kd.bos.dataentity.utils.StringUtils.isEmpty((String) cells.get(1).get("headsculpture")));
    }

    @Test
    public void headScreenRulesCadreFileExternalPersonAndNoPerson() {
        DynamicObject person = Driver.seed("hrpi_person", m("name", "李四"));
        DynamicObject edu = Driver.seed("hbss_diploma", m("name", "硕士"));
        Driver.seed("hrpi_pereduexp", m("person", person.getPkValue(), "education", edu.getPkValue(),
            "iscadrehighestdegree", "1"));
        // With a cadre file present and no birthday or gender given, the age and sex panels are
        // hidden, and education comes from the record flagged iscadrehighestdegree.
        Driver.seed("soebs_cadrefile", m("person", person.getPkValue()));
        Driver.seed("soebs_cadfilenontsprop", m("person", person.getPkValue()));
        DynamicObject inner = Driver.seed("soecs_appremperson", m("type", "0", "person", person.getPkValue()));
        FormView cadre = Driver.openBill("soecadm_waitdisp",
            Driver.seed("soecadm_waitdisp", m("appremper", inner.getPkValue())).getPkValue());
        // no birthday in the cadre file: age hidden; the cadre file's highest degree
        assertFalse(cadre.isVisible("flex_age"));
        assertFalse(cadre.isVisible("flex_sex"));
        assertEquals(edu.getPkValue(), ((DynamicObject) cadre.getModel().getValue("education")).getPkValue());

        // an outsider's registration saved with his CV makes the person who keeps it
        FormView reg = Driver.openBill("soecadm_appremreg", Driver.seed("soecadm_appremreg", m("persource", "1",
            "outpername", "王五", "telephone", "13900000003", "age", 45, "higedu", edu.getPkValue(),
            "appremmethod", "1")).getPkValue());
        reg.<kd.bos.form.control.AttachmentPanel>getControl("attachmentpanelap").upload(m("name", "简历.pdf",
            "uid", "u1", "url", "/tempfile/download?id=u1"));
        // Saving the outsider's registration with an attachment creates the appremper record that
        // the registration then refers to.
        Driver.operate(reg, "save");
        DynamicObject outer = Store.load("soecadm_appremreg", reg.getModel().getPKValue())
            .getDynamicObject("appremper");
        FormView ext = Driver.openBill("soecadm_waitdisp",
            Driver.seed("soecadm_waitdisp", m("appremper", outer.getPkValue())).getPkValue());
        // The outsider's age, 45, comes from the registration; the attachment panel is shown with
        // the file name on its label.
        assertEquals("45", String.valueOf(ext.getModel().getValue("age")));
        assertTrue(ext.isVisible("flex_attachment"));
        assertEquals("简历.pdf", ((kd.bos.form.control.Label) ext.getControl("outattachment")).getText());
        Driver.click(ext, "outattachment");
        Driver.click(ext, "previewvectorap");
        // Clicking the label and then the preview button each add one download, hence two.
        assertEquals(2, ext.getDownloads().size());
        assertTrue(ext.getDownloads().get(0).endsWith(".pdf"), ext.getDownloads().get(0));

        FormView empty = Driver.open("soecadm_waitdisp");
        // A new page with no person hides the sex, age and education panels.
        assertFalse(empty.isVisible("flex_sex") || empty.isVisible("flex_age") || empty.isVisible("flex_education"));
    }

    /**
     * Export downloads are file URIs; the whole file is read as UTF-8 text.
     */
    private static String read(String url) throws Exception {
        return new String(Files.readAllBytes(Paths.get(new java.net.URI(url))), "UTF-8");
    }

    @Test
    public void appointmentFormsAreGeneratedFromTheSelectedRegistrations() throws Exception {
        DynamicObject emp = Driver.seed("hrpi_employee", m("name", "赵六", "businessstatus", "1",
            "person", Driver.seed("hrpi_person", m("name", "赵六")).getPkValue()));
        // The registration has one appointment row and one removal row with isremjob "1";
        // AppRemRegData.save stores it and returns the stored bill.
        DynamicObject reg = AppRemRegData.save(bill("soecadm_appremreg", m("employee", emp.getPkValue(),
            "appremtype", "0", "appremmethod", "1"),
            "aentryentity", m("aorg", Driver.seed("haos_adminorghr", m("name", "一处")),
                "aposition", Driver.seed("hbpm_positionhr", m("name", "处长"))),
            "rentryentity", m("isremjob", "1", "rorg", Driver.seed("haos_adminorghr", m("name", "二处")),
                "rposition", Driver.seed("hbpm_positionhr", m("name", "副处长")))).getPkValue());
        // The waiting row refers to the registration only through appremregid.
        DynamicObject row = Driver.seed("soecadm_waitdisp", m("appremregid", reg.getPkValue()));
        ListView list = Driver.openList("soecadm_waitdisp");
        Driver.select(list, row.getPkValue());
        Driver.operate(list, "exportappoint");
        String lrmx = read(list.getDownloads().get(0));
        // The lrmx output is XML: XingMing holds the employee name and NiRenZhiWu the org name
        // followed by the position name.
        assertTrue(lrmx.contains("<XingMing>赵六</XingMing>") && lrmx.contains("<NiRenZhiWu>一处处长</NiRenZhiWu>"), lrmx);

        // an edit record: its four edited fields for an unconfirmed bill, the whole record once confirmed
        Driver.seed("soebs_appedirecord", m("billid", reg.getPkValue(), "xingming", "赵六（编辑）",
            "nirenzhiwu", "一处处长（编辑）"));
        // With an edit record present and the bill not confirmed, the export takes the edited
        // position text but keeps the original name.
        Driver.operate(list, "exportappoint");
        String edited = read(list.getDownloads().get(1));
        assertTrue(edited.contains("<XingMing>赵六</XingMing>") && edited.contains("一处处长（编辑）"), edited);
        // validstatus "1" marks the bill as confirmed, so the next export takes the whole edit
        // record, edited name included.
        reg.set("validstatus", "1");
        Store.save(reg);
        Driver.operate(list, "exportappointwordlist");
        // Downloads accumulate per export: index 2 is the word list and index 3 the re-export.
        assertTrue(list.getDownloads().get(2).endsWith(".docx"));
        Driver.operate(list, "exportappoint");
        assertTrue(read(list.getDownloads().get(3)).contains("赵六（编辑）"));
    }

    @Test
    public void appointmentFormRulesLimitsAndMissingRegistrations() {
        DynamicObject row = Driver.seed("soecadm_waitdisp", m("appremregid", 404L));
        DynamicObject other = Driver.seed("soecadm_waitdisp", m("appremregid", 405L));
        ListView list = Driver.openList("soecadm_waitdisp");
        Driver.select(list, row.getPkValue(), other.getPkValue());
        Driver.operate(list, "previewappointlist");
        // Preview accepts only a single selected row.
        assertEquals("tip: 只能选择一条数据预览。", Driver.lastMessage(list));
        Driver.select(list, row.getPkValue());
        Driver.operate(list, "previewappointlist");
        // No registration exists with id 404, so preview and the docx download both stop with a
        // tip.
        assertEquals("tip: 任免登记已不存在，无法预览。", Driver.lastMessage(list));
        Driver.operate(list, "exportappointwordlist");
        assertEquals("tip: 任免登记已不存在，无法下载（*.docx）。", Driver.lastMessage(list));
        Object[] many = new Object[201];
        // 201 selections of one pk still trip the 200 limit, so the limit counts selections, not
        // distinct rows; nothing is downloaded.
        Arrays.fill(many, row.getPkValue());
        Driver.select(list, many);
        Driver.operate(list, "exportappoint");
        assertEquals("tip: 最多可选择200条数据执行。", Driver.lastMessage(list));
        assertTrue(list.getDownloads().isEmpty());
    }

    @Test
    public void applicationEntitySplitsAppointmentsAndRemovals() {
        DynamicObject appoint = Driver.seed("soecadm_appointtype", m("appremtype", "1"));
        DynamicObject remove = Driver.seed("soecadm_appointtype", m("appremtype", "2"));
        DynamicObject org = Driver.seed("haos_adminorghr", m("name", "一处"));
        DynamicObject position = Driver.seed("hbpm_positionhr", m("name", "处长"));
        DynamicObject job = Driver.seed("hbjm_jobhr", m("name", "科员"));
        DynamicObject o = Store.newObject("soecadm_appremapp");
        o.set("appremmethod", "0");
        DynamicObject a = o.getDynamicObjectCollection("perpositionentity").addNew();
        // This row's type has appremtype "1" and goes to aentryentity; the row below, with type
        // "2", goes to rentryentity.
        m("appointtype", appoint.getPkValue(), "adminorg", org.getPkValue(), "position", position.getPkValue(),
            "postpattern", "1", "ismainpost", "1").forEach(a::set);
        DynamicObject r = o.getDynamicObjectCollection("perpositionentity").addNew();
        m("appointtype", remove.getPkValue(), "job", job.getPkValue(), "postpattern", "2").forEach(r::set);
        Store.save(o);

        FormView view = Driver.openBill("soecadm_appremapp", o.getPkValue());
        assertEquals(1, view.getModel().getEntryEntity("aentryentity").size());
        assertEquals(position.getPkValue(), ((DynamicObject) view.getModel().getValue("aposition", 0)).getPkValue());
        // aentityid keeps the source position row's pk, tying the split row back to it.
        assertEquals(a.getPkValue(), view.getModel().getValue("aentityid", 0));
        assertEquals(1, view.getModel().getEntryEntity("rentryentity").size());
        assertEquals(job.getPkValue(), ((DynamicObject) view.getModel().getValue("rjob", 0)).getPkValue());
        // Visibility follows the row data: the filled position, org and job fields show, while
        // astposition, acompany and rposition stay hidden.
        assertTrue(view.isVisible("aposition") && view.isVisible("aorg") && view.isVisible("rjob"));
        assertFalse(view.isVisible("astposition") || view.isVisible("acompany") || view.isVisible("rposition"));
        // With appremmethod set, the field is marked mustInput; on a new empty form it is not, and
        // both proposition panels are hidden.
        assertEquals(true, ((kd.bos.form.control.Control) view.getControl("appremmethod")).getState().get("mustInput"));

        FormView none = Driver.open("soecadm_appremapp");
        assertFalse(none.isVisible("propositionflex") || none.isVisible("prodismissalflex"));
        assertEquals(false, ((kd.bos.form.control.Control) none.getControl("appremmethod")).getState().get("mustInput"));
    }
}
