/*
 * Drives the sub-check screens through Driver and checks the results in Store. Each test seeds
 * records, opens a bill, list or pop-up, runs operations by key, and asserts on messages,
 * captions, entry rows and saved fields. A sub-check and its four area records are linked only by
 * a shared appremregid, and the helpers seed them that way. The tests treat status "0" as waiting,
 * "1" as done and "2" as ended, and they expect most operations to be refused unless the status is
 * "0". The user id set before each test is the one later granted a right, so the permission checks
 * depend on that order.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Z1–Z5: the sub-check bill and electronic form, its list, the input pages and the several-persons form. */
public class SubCheckTest {
    /**
     * One day in milliseconds (86,400,000). The L suffix keeps products such as 3 * DAY in long
     * arithmetic when they are subtracted from getTime().
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The four area entities a sub-check is spread over. The first test expects exactly four shown
     * forms, one for each entry here.
     */
    private static final String[] AREAS = {"soecadm_reviewfile", "soecadm_complaintrep", "soecadm_personalrep",
        "soecadm_solicitsup"};
    /**
     * Fixed once for each test instance, so every date in a test is measured from the same
     * instant.
     */
    private final Date today = new Date();

    @BeforeEach
    public void setUp() {
        // Runs before every test. User 7 is the id that multipleFormChecksRightsDatesAndWritesBack
        // later grants the solicit-support right to.
        Driver.reset();
        RequestContext.get().setCurrUserId(7L);
    }

    /** A sub-check of a registration, and its record in every area. */
    private DynamicObject subCheck(long appRemRegId, String name, String status) {
        // Area records are seeded before the sub-check. They share its appremregid, which is the
        // only link areaRecord and the screens can follow.
        for (String area : AREAS) {
            record(area, appRemRegId, name, status);
        }
        return Driver.seed("soecadm_subcheck", values(appRemRegId, name, status));
    }

    private DynamicObject record(String area, long appRemRegId, String name, String status) {
        Map<String, Object> values = values(appRemRegId, name, status);
        // solidate is two days before today. A verdate of today is therefore later and accepted,
        // while today minus 3 days is earlier and rejected with the date message.
        values.put("solidate", new Date(today.getTime() - 2 * DAY));
        return Driver.seed(area, values);
    }

    private static Map<String, Object> values(long appRemRegId, String name, String status) {
        Map<String, Object> values = new HashMap<>();
        values.put("appremregid", appRemRegId);
        values.put("fullname", name);
        values.put("billno", "NO-" + name);
        values.put("activitystatus", status);
        return values;
    }

    /**
     * Scans every record of the area and returns the first one whose appremregid matches, or null
     * if there is none. Callers dereference the result at once, so a missing record fails the test
     * with an exception.
     */
    private static DynamicObject areaRecord(String area, long appRemRegId) {
        for (DynamicObject o : Store.loadAll(area)) {
            if (o.getLong("appremregid") == appRemRegId) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void electronicFormRequiresEveryAreaThenCompletesTheCheck() {
        DynamicObject subCheck = subCheck(11L, "张三", "0");
        FormView form = Driver.openBill("soecadm_subcheck", subCheck.getPkValue());
        assertEquals("凡提必核-张三", form.getFormShowParameter().getCaption());
        // One shown form per area, matching the four AREAS.
        assertEquals(4, form.getShownForms().size());

        // Checking before any area has a verdate must fail and leave the status at "0".
        Driver.operate(form, "docheck");
        assertTrue(Driver.lastMessage(form).startsWith("error: 请按要求完成档案核查、"), Driver.lastMessage(form));
        assertEquals("0", Store.load("soecadm_subcheck", subCheck.getPkValue()).getString("activitystatus"));

        // Gives every area a verdate. Only after that does docheck succeed, moving the status to
        // "1" and writing verdate back to the area records.
        for (FormView area : form.getShownForms()) {
            Driver.setValue(area, "verdate", today);
        }
        Driver.operate(form, "docheck");
        assertEquals("success: 完成核查。", Driver.lastMessage(form));
        assertEquals("1", Store.load("soecadm_subcheck", subCheck.getPkValue()).getString("activitystatus"));
        assertNotNull(areaRecord("soecadm_solicitsup", 11L).getDate("verdate"));

        // Once the check is done (status "1"), saving is refused because only waiting bills may be
        // saved.
        Driver.operate(form, "dosave");
        assertEquals("error: 仅待处理的单据允许保存。", Driver.lastMessage(form));
    }

    @Test
    public void areaBillJoinsConclusionAndOpensDoneRecordsForView() {
        DynamicObject record = record("soecadm_reviewfile", 12L, "李四", "0");
        FormView bill = Driver.openBill("soecadm_reviewfile", record.getPkValue());
        assertEquals("档案核查-李四", bill.getFormShowParameter().getCaption());
        // Conclusion "B" plus the explanation is expected to be stored in conobssplice as the
        // conclusion text, a full-width semicolon, then the explanation. The last list test shows
        // that "A" with an empty explanation gives the text alone.
        Driver.setValue(bill, "conobs", "B");
        Driver.setValue(bill, "versitexplan", "情况属实");
        Driver.operate(bill, "save");
        assertEquals("影响任免；情况属实", Store.load("soecadm_reviewfile", record.getPkValue()).getString("conobssplice"));

        // Completing the check switches the open bill to view, and a later open of the same record
        // also comes up in view.
        Driver.operate(bill, "completeverifiy");
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        FormView again = Driver.openBill("soecadm_reviewfile", record.getPkValue());
        assertEquals(OperationStatus.VIEW, again.getFormShowParameter().getStatus());
    }

    @Test
    public void listSendsOneWaitingRowToItsBillAndSeveralToTheMultipleForm() {
        DynamicObject waiting = subCheck(21L, "王五", "0");
        DynamicObject done = subCheck(22L, "赵六", "1");
        // Statuses 0, 1 and 2 cover the waiting, done and ended cases that doarcver must tell
        // apart.
        DynamicObject ended = subCheck(23L, "钱七", "2");
        ListView list = Driver.openList("soecadm_subcheck_list");
        assertEquals(3, list.getRows().size());

        Driver.select(list, done.getPkValue());
        Driver.operate(list, "doarcver");
        assertEquals("error: 仅待处理的单据允许档案核查。", Driver.lastMessage(list));
        Driver.select(list, ended.getPkValue());
        Driver.operate(list, "doarcver");
        assertEquals("error: 任免登记已终止，无法档案核查。", Driver.lastMessage(list));

        // A waiting row opens its area bill for the review-file record of registration 21, not the
        // sub-check itself.
        Driver.select(list, waiting.getPkValue());
        Driver.operate(list, "doarcver");
        FormView bill = Driver.lastShown(list);
        assertEquals(areaRecord("soecadm_reviewfile", 21L).getPkValue(), bill.getModel().getPKValue());

        // With one waiting and one done row selected, only the waiting row reaches the multiple
        // form, and a tip about waiting-only rows is shown first.
        Driver.select(list, waiting.getPkValue(), done.getPkValue());
        Driver.operate(list, "dosolver");
        FormView multiple = Driver.lastShown(list);
        assertEquals("soecadm_subcheckmultiple", multiple.getEntityId());
        assertEquals(1, multiple.getModel().getEntryRowCount("entryentity"));
        assertEquals("王五", multiple.getModel().getValue("name", 0));
        assertTrue(Driver.messages(multiple).get(0).startsWith("tip: 仅可对状态为待处理的人选发起"));
    }

    @Test
    public void multipleFormTakesOnlyTheAreaRecordsThatExist() {
        DynamicObject first = subCheck(24L, "孙八", "0");
        // a sub-check whose registration has no record in the area yet
        DynamicObject second = Driver.seed("soecadm_subcheck", values(25L, "周九", "0"));
        ListView list = Driver.openList("soecadm_subcheck_list");
        Driver.select(list, first.getPkValue(), second.getPkValue());
        Driver.operate(list, "dosolver");
        FormView multiple = Driver.lastShown(list);
        assertEquals(1, multiple.getModel().getEntryRowCount("entryentity"));
        assertEquals("孙八", multiple.getModel().getValue("name", 0));
    }

    @Test
    public void multipleFormChecksRightsDatesAndWritesBack() {
        subCheck(31L, "甲", "0");
        DynamicObject other = subCheck(32L, "乙", "0");
        ListView list = Driver.openList("soecadm_subcheck_list");
        // Both sub-checks are waiting, so whichever row the list shows first is fine. The two
        // selected keys are the two registrations.
        Driver.select(list, list.getRows().get(0).getPkValue(), other.getPkValue());
        Driver.operate(list, "dosolver");
        FormView multiple = Driver.lastShown(list);
        assertEquals(2, multiple.getModel().getEntryRowCount("entryentity"));

        // Deleting every row is refused, because the form must keep at least one.
        Driver.selectEntryRows(multiple, "entryentity", 0, 1);
        Driver.operate(multiple, "deleteentry");
        assertEquals("error: 请至少保留一行数据。", Driver.lastMessage(multiple));

        // The first save fails for lack of the modify right. The grant below is for user 7, the
        // user set in setUp.
        Driver.operate(multiple, "save");
        assertEquals("error: 无“征求意见”的修改权限，请联系管理员。", Driver.lastMessage(multiple));
        PermissionServiceHelper.grant(7L, "soecadm_solicitsup", "4715a0df000000ac");
        // Three days back is earlier than the two-day-old solidate, so the save is refused and the
        // form stays open.
        Driver.setValue(multiple, "verdate", new Date(today.getTime() - 3 * DAY), 0);
        Driver.operate(multiple, "save");
        assertTrue(Driver.lastMessage(multiple).contains("核查日期应晚于征求日期"));
        assertTrue(!multiple.isClosed());

        Driver.setValue(multiple, "verdate", today, 0);
        Driver.setValue(multiple, "verdate", today, 1);
        // Row order in the multiple form is not fixed by the test, so the row holding the second
        // person is looked up by name before it is edited.
        int second = "乙".equals(multiple.getModel().getValue("name", 0)) ? 0 : 1;
        Driver.setValue(multiple, "versitexplan", "无异常", second);
        // a file added on the row's attachment page reaches that row's record when the page is saved
        ((kd.bos.form.control.EntryGrid) multiple.getControl("entryentity")).cellClick("operationcolumnap", second);
        FormView attach = Driver.lastShown(multiple);
        java.util.Map<String, Object> file = new java.util.HashMap<>();
        file.put("uid", "u1");
        file.put("name", "意见.pdf");
        file.put("url", "tempfile/download.do?id=1");
        ((kd.bos.form.control.AttachmentPanel) attach.getControl("attachmentpanelap")).upload(file);
        Driver.operate(attach, "save");
        Driver.operate(multiple, "save");
        // A successful save closes the multiple form and reports success on the list that opened
        // it.
        assertTrue(multiple.isClosed());
        assertEquals("success: 完成征求意见。", Driver.lastMessage(list));
        assertEquals("无异常", areaRecord("soecadm_solicitsup", 32L).getString("versitexplan"));
        assertEquals("意见.pdf", kd.bos.servicehelper.AttachmentServiceHelper.getAttachments("soecadm_solicitsup",
            areaRecord("soecadm_solicitsup", 32L).getPkValue(), "attachmentpanelap").get(0).get("name"));
    }

    @Test
    public void areaListOpensTheInputPageAndPassesItsDataBack() {
        DynamicObject record = record("soecadm_reviewfile", 41L, "丙", "0");
        // A verdate saved on the record is expected to appear prefilled in the single input
        // pop-up.
        record.set("verdate", today);
        Store.save(record);
        ListView list = Driver.openList("soecadm_reviewfile");
        Driver.select(list, record.getPkValue());
        Driver.operate(list, "prearcver");
        FormView pop = Driver.lastShown(list);
        assertEquals("soecadm_subchecksinglepop", pop.getEntityId());
        assertNotNull(pop.getModel().getValue("verdate"));

        Driver.setValue(pop, "versitexplan", "档案齐全");
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "u1");
        file.put("name", "档案.pdf");
        // The file's url comes from the temporary file cache, which is how an upload reaches the
        // pop-up before the save.
        file.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("档案.pdf",
            new java.io.ByteArrayInputStream("档案".getBytes(java.nio.charset.StandardCharsets.UTF_8)), 60));
        ((kd.bos.form.control.AttachmentPanel) pop.getControl("attachmentpanelap")).upload(file);
        Driver.operate(pop, "save");
        assertTrue(pop.isClosed());
        // The pop-up's save is reported to the list as an operation result with key arcver.
        assertTrue(list.getOperationResults().stream().anyMatch(r -> "arcver".equals(r.getOperateKey())));
        assertEquals("档案齐全", Store.load("soecadm_reviewfile", record.getPkValue()).getString("versitexplan"));
        // the file leaves the temporary cache for the file service, which keeps its bytes
        String url = (String) kd.bos.servicehelper.AttachmentServiceHelper.getAttachments("soecadm_reviewfile",
            record.getPkValue(), "attachmentpanelap").get(0).get("url");
        // The stored url must contain "path=". The text after it is read back from the attachment
        // file service, and Scanner.next returns the first token, which is the whole content here.
        assertEquals("档案", new java.util.Scanner(kd.bos.fileservice.FileServiceFactory.getAttachmentFileService()
            .getInputStream(url.split("path=")[1]), "UTF-8").next());

        DynamicObject done = record("soecadm_reviewfile", 42L, "丁", "1");
        // A record already done (status "1") opened from the list comes up in view.
        FormView view = list.showBill(done.getPkValue());
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        record.set("conobs", "A");
        record.set("versitexplan", "");
        Store.save(record);
        // After conclusion "A" is saved with an empty explanation, the list cell shows the
        // conclusion text alone, with no separator.
        assertEquals("不影响任免", list.getCells("conobssplice").get(0).get("conobssplice"));
    }

    @Test
    public void severalRowsOpenTheBatchInputPage() {
        DynamicObject first = record("soecadm_personalrep", 51L, "戊", "0");
        DynamicObject second = record("soecadm_personalrep", 52L, "己", "0");
        ListView list = Driver.openList("soecadm_personalrep");
        Driver.select(list, first.getPkValue(), second.getPkValue());
        Driver.operate(list, "prerepver");
        FormView pop = Driver.lastShown(list);
        assertEquals("soecadm_subcheckmulpop", pop.getEntityId());
        assertEquals(2, pop.getModel().getEntryRowCount("entryentity"));
        // The records were seeded without a verdate, so the batch pop-up starts with none.
        assertNull(pop.getModel().getValue("verdate", 0));

        // Batch input on both rows opens the two-column fill form. Its explanation and verifier
        // are copied into every selected row when OK is clicked.
        Driver.selectEntryRows(pop, "entryentity", 0, 1);
        Driver.operate(pop, "subcheck_batchinput");
        FormView fill = Driver.lastShown(pop);
        assertEquals("soecadm_batchfill_twocol", fill.getEntityId());
        Driver.setValue(fill, "versitexplan", "已核");
        // Row index -1 is passed for the verifier pick, and a freshly seeded user is the only one
        // offered.
        assertTrue(Driver.pickF7(fill, "verifier", -1, Driver.seed("bos_user", new HashMap<>()).getPkValue()));
        Driver.click(fill, "btnok");
        assertEquals("已核", pop.getModel().getValue("versitexplan", 0));
        assertEquals(1, pop.getModel().getEntryRowEntity("entryentity", 1).getDynamicObjectCollection("verifier").size());
        // Overrides the batch text on row 1 only. The assertions after finish expect the first
        // record to be in row 1 and to be saved with status "1".
        Driver.setValue(pop, "versitexplan", "如实报告", 1);
        Driver.operate(pop, "finish");
        assertTrue(pop.isClosed());
        DynamicObject stored = Store.load("soecadm_personalrep", first.getPkValue());
        assertEquals("如实报告", stored.getString("versitexplan"));
        assertEquals("1", stored.getString("activitystatus"));
    }
}
