/*
 * Exercises publicity handling: the tab page and its people list, the batch input page, batch
 * bills in several states, result entry, person detail, templates and preview. setUp resets the
 * host and seeds two orgs and three people: `zhang` and `li` under `org`, and `wang` under the
 * other org, with only `zhang` tied to registration 900. The batch helper enters `zhang` and `li`
 * through the input page, then edits the stored batch to force its number, status and content, so
 * each test can start from a chosen state. The tests cover org and status rules for input, removed
 * ids, editing people and dates, pushing, single and multiple result entry, template rendering,
 * content length and tab reuse.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Driver;
import kd.bos.host.Print;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class PublicationTest {
    /**
     * Primary keys of the seeded org and people, set anew before each test.
     */
    long org;
    long zhang;
    long li;
    long wang;

    /**
     * Alternating key/value seeding that returns the key as a Long.
     */
    static long seed(String entity, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return (Long) Driver.seed(entity, m).getPkValue();
    }

    @BeforeEach
    void setUp() {
        Driver.reset();
        org = seed("bos_org", "number", "O1", "name", "集团");
        long other = seed("bos_org", "number", "O2", "name", "分公司");
        // Only `zhang` carries registration 900, which the tab filter and the record print select
        // on.
        zhang = seed("soecadm_pubper", "fullname", "张三", "fullnumber", "E001", "apositionname", "处长", "org", org,
            "appremregid", 900L);
        li = seed("soecadm_pubper", "fullname", "李四", "fullnumber", "E002", "apositionname", "科长", "org", org);
        // `wang` is under another org, so selecting `wang` together with `zhang` is refused for
        // input.
        wang = seed("soecadm_pubper", "fullname", "王五", "fullnumber", "E003", "org", other);
    }

    @Test
    void tabsOpenThePeopleListAndInputCreatesABatch() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_publist");
        FormView tabs = Driver.open(p);
        // The tab page opens the people list itself, showing all three people.
        ListView people = (ListView) Driver.lastShown(tabs);
        assertEquals("soecadm_pubper", people.getBillFormId());
        assertEquals(3, people.getRows().size());

        Driver.select(people, zhang, wang);
        Driver.operate(people, "tbl_inppub");
        assertEquals("error: 待公示人员的人事管理组织不同，无法录入公示。", Driver.lastMessage(people));

        // Two people of the same org are accepted, and the input page lists them in selection
        // order.
        Driver.select(people, zhang, li);
        Driver.operate(people, "tbl_inppub");
        FormView batch = Driver.lastShown(people);
        assertEquals("soecadm_pubbat_inppub", batch.getEntityId());
        assertEquals(2, batch.getModel().getEntryRowCount("per_entity"));
        assertEquals("科长", batch.getModel().getValue("aposname", 1));
        // The selected ids are joined by commas in selection order; for example, ids 11 and 12
        // give "11,12".
        assertEquals(zhang + "," + li, batch.getModel().getValue("pubper_id"));
        assertFalse(batch.isVisible("flex_pubtmpl"));

        Driver.setValue(batch, "pubtitle", "干部任前公示");
        // Entering saves the batch with status 0, sets each person's activitystatus to 1 and links
        // each person to the batch.
        Driver.operate(batch, "bar_entersave");
        Object batchId = batch.getModel().getPKValue();
        assertEquals("0", Store.load("soecadm_pubbat", batchId).getString("pubstatus"));
        assertEquals("1", Store.load("soecadm_pubper", li).getString("activitystatus"));
        assertEquals(batchId, Store.load("soecadm_pubper", zhang).get("pubbatid"));

        // people in a batch are refused by name and go into no other batch
        Driver.select(people, zhang);
        Driver.operate(people, "tbl_inppub");
        assertEquals("error: 张三：仅待处理的单据允许录入公示。", Driver.lastMessage(people));
        // A refused input opens nothing new, so the last shown form is still the earlier batch
        // page.
        assertEquals(batch, Driver.lastShown(people));
    }

    @Test
    void inputPageTakesOnlyThePeopleStillStored() {
        // Li was picked, then deleted before the input page opened
        Store.delete("soecadm_pubper", li);
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId("soecadm_pubbat_inppub");
        p.setCustomParam("pubper_id", zhang + "," + li);
        FormView batch = Driver.open(p);
        assertEquals(1, batch.getModel().getEntryRowCount("per_entity"));
        assertEquals(String.valueOf(zhang), batch.getModel().getValue("pubper_id"));
    }

    /** A batch of the given state with Zhang and Li, entered on the input page, which puts them under it. */
    private long batch(String pubStatus) {
        // The batch is entered through the input page first, so both people are linked to it; the
        // number, status and content are then set in the store directly.
        FormView page = PubData.inputPage(zhang, li);
        Driver.operate(page, "bar_entersave");
        DynamicObject b = Store.load("soecadm_pubbat", page.getModel().getPKValue());
        b.set("billno", "GS-1");
        b.set("pubstatus", pubStatus);
        b.set("pubcontent_tag", "<p>公示张三、李四</p>");
        Store.save(b);
        return (Long) b.getPkValue();
    }

    @Test
    void editBatchPeopleAndDates() throws Exception {
        long id = batch("0");
        FormView view = Driver.openBill("soecadm_pubbat", id);
        // a second batch page opened beside it does not take this page's clicks
        Driver.open("soecadm_pubbat");
        // Delete with no row selected only gives a tip.
        Driver.itemClick(view, "toolbar_operation", "btn_del");
        assertEquals("tip: 请选择要执行的数据。", Driver.lastMessage(view));
        // Row 1 is `li`, whose activitystatus returns to 0 after the save below.
        Driver.selectEntryRows(view, "per_entity", 1);
        Driver.itemClick(view, "toolbar_operation", "btn_del");
        assertEquals(1, view.getModel().getEntryRowCount("per_entity"));

        Driver.itemClick(view, "toolbar_operation", "btn_add");
        ListView picker = (ListView) Driver.lastShown(view);
        long zhao = seed("soecadm_pubper", "fullname", "赵六", "org", org);
        // The picker is expected to list only `zhao`, seeded after it opened: `zhang` is on the
        // page and `wang` is under another org.
        assertEquals(1, picker.getRows().size());
        Driver.select(picker, zhao);
        Driver.click(picker, "btnok");
        assertEquals("赵六", view.getModel().getValue("pubpername", 1));

        Date start = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01");
        // The start date becomes the end date control's minDate, so the end cannot be picked
        // before the start.
        Driver.setValue(view, "pubstartdate", start);
        assertEquals(start, view.getControl("pubenddate").getState().get("minDate"));
        Driver.operate(view, "bar_entersave");
        // Saving keeps two people, releases `li` back to 0 and marks `zhao` as 1.
        assertEquals(2, Store.load("soecadm_pubbat", id).getDynamicObjectCollection("per_entity").size());
        assertEquals("0", Store.load("soecadm_pubper", li).getString("activitystatus"));
        assertEquals("1", Store.load("soecadm_pubper", zhao).getString("activitystatus"));
    }

    @Test
    void batchListsByStateShowPeopleAndPushAfterConfirm() {
        // The integration flag is on, and the entered list shows the push button.
        seed("soebs_sihcconfig", "integratepubsys", true);
        long id = batch("0");
        ListView entered = Driver.openList("soecadm_pubbat_aldyinp");
        // The list cell joins the batch's people names with commas.
        assertEquals("张三,李四", entered.getCells("pubpername").get(0).get("pubpername"));
        assertTrue(entered.isVisible("tbl_pushpub"));
        Map<String, Object> file = new HashMap<>();
        file.put("name", "公示.pdf");
        file.put("uid", "u1");
        file.put("url", "/tempfile/download?id=u1");
        FormView edit = Driver.openBill("soecadm_pubbat", id);
        ((AttachmentPanel) edit.getControl("attachmentpanelap")).upload(file);
        Driver.operate(edit, "save");
        // Once the upload is saved, the list's file cell for this batch is expected to read 附件1.
        assertEquals("附件1", entered.getOperationCells("pub_file", "pub_file").get(id).get(0).getOperationName()
            .getLocaleValue());
        // No batch is in process before the push.
        assertEquals(0, Driver.openList("soecadm_pubbat_proc").getRows().size());

        // Clicking the number opens the bill in VIEW, with the entered-list caption prefix and
        // number GS-1.
        entered.hyperLinkClick("billno", id);
        FormView bill = Driver.lastShown(entered);
        assertEquals("已录入公示-GS-1", bill.getFormShowParameter().getCaption());
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());

        Driver.select(entered, id);
        // Pushing asks first; answering Yes sets status 1, empties the entered list and puts the
        // batch on the in-process list.
        Driver.operate(entered, "tbl_pushpub");
        Driver.answer(entered, MessageBoxResult.Yes);
        assertEquals("1", Store.load("soecadm_pubbat", id).getString("pubstatus"));
        assertEquals(0, entered.getRows().size());
        assertEquals(1, Driver.openList("soecadm_pubbat_proc").getRows().size());
    }

    @Test
    void enterResultsOfOneOrSeveralPeople() {
        long id = batch("1");
        FormView bill = Driver.openBill("soecadm_pubbat_proc", id);
        // With one row selected, result entry opens the single page for that person.
        Driver.selectEntryRows(bill, "per_entity", 0);
        Driver.operate(bill, "bar_enterresult");
        FormView single = Driver.lastShown(bill);
        assertEquals("soecadm_enterpub_single", single.getEntityId());
        assertEquals(zhang, single.getModel().getValue("pubperid"));
        Driver.setValue(single, "pubresult", "1");
        // Confirming stores the result and sets the person's activitystatus to 2; the batch stays
        // at status 1 while `li` has no result.
        Driver.operate(single, "btn_resultok");
        assertEquals("1", Store.load("soecadm_pubper", zhang).getString("pubresult"));
        assertEquals("2", Store.load("soecadm_pubper", zhang).getString("activitystatus"));
        assertEquals("1", Store.load("soecadm_pubbat", id).getString("pubstatus"));

        Driver.selectEntryRows(bill, "per_entity", 0, 1);
        Driver.operate(bill, "bar_enterresult");
        FormView multi = Driver.lastShown(bill);
        assertEquals(2, multi.getModel().getEntryRowCount("per_entity"));
        assertEquals("李四", multi.getModel().getValue("name", 1));
        // a person without a result is refused
        Driver.operate(multi, "btn_resultok");
        assertEquals("error: 请填写“公示结果”。", Driver.lastMessage(multi));
        assertEquals("1", Store.load("soecadm_pubper", li).getString("activitystatus"));
        // The fill form sets the same answers on both selected rows.
        Driver.selectEntryRows(multi, "per_entity", 0, 1);
        multi.<AdvContainer>getControl("advconap").showTips();
        FormView fill = Driver.lastShown(multi);
        Driver.setValue(fill, "isinitinvest", "0");
        Driver.setValue(fill, "pubresult", "2");
        Driver.setValue(fill, "notinvestrsn", "反映问题不实");
        Driver.click(fill, "btnok");
        // Once both people have results, the batch is expected to reach status 3, the bill shows a
        // success message, and the completed list holds it.
        Driver.operate(multi, "btn_resultok");
        assertEquals("2", Store.load("soecadm_pubper", li).getString("pubresult"));
        assertEquals("0", Store.load("soecadm_pubper", li).getString("isinitinvest"));
        // the record print shows the answers
        Print print = new Print("soecadm_appremrec_prt")
            .load("soecadm_pubper", "soecadm_pubper", new QFilter("appremregid", "=", 900L));
        // The printed reason is expected with a leading full-width comma.
        assertEquals("，反映问题不实", print.text("soecadm_pubper", "notinvestrsn"));
        assertEquals("3", Store.load("soecadm_pubbat", id).getString("pubstatus"));
        assertEquals("success: 公示结果已录入。", Driver.lastMessage(bill));
        assertEquals(1, Driver.openList("soecadm_pubbat_aldycompl").getRows().size());
    }

    @Test
    void personDetailShowsItsBatchAndPreviewDownloads() {
        long id = batch("3");
        // A done person opens in VIEW, shows the result area and embeds an info page keyed by the
        // batch id.
        FormView person = Driver.openBill("soecadm_pubper", zhang);
        assertEquals("待公示人员-张三", person.getFormShowParameter().getCaption());
        assertEquals(OperationStatus.VIEW, person.getFormShowParameter().getStatus());
        assertTrue(person.isVisible("flex_result"));
        FormView info = Driver.lastShown(person);
        assertEquals("soecadm_pubper_info", info.getEntityId());
        assertEquals(id, info.getModel().getPKValue());

        // The rendered text puts the title in ${pubtitle}, and in ${accperinfo} one line per
        // person of name and position name, with lines joined by a newline.
        long tmpl = seed("soebs_tempmanage", "name", "任前公示模板", "content", "<p>${pubtitle}：${accperinfo}</p>");
        DynamicObject b = Store.load("soecadm_pubbat", id);
        b.set("ispubtmpl", true);
        b.set("pubtmpl", tmpl);
        b.set("pubtitle", "任前公示");
        Store.save(b);
        FormView bill = Driver.openBill("soecadm_pubbat", id);
        FormView tmplView = Driver.lastShown(bill);
        assertEquals("<p>任前公示：张三 处长\n李四 科长</p>", tmplView.getControl("emailrichtext").getState().get("text"));
        // Preview shows the stored content rather than the rendered template, and its Word
        // download ends with the title plus .doc.
        Driver.operate(bill, "bar_preview");
        FormView preview = Driver.lastShown(bill);
        assertEquals("<p>公示张三、李四</p>", preview.getControl("html_ap").getState().get("content"));
        Driver.itemClick(preview, "toolbarap", "word_download");
        assertTrue(preview.getDownloads().get(0).endsWith("任前公示.doc"));
    }

    @Test
    void changedTemplateValuesAskBeforeEnteringAndLongContentIsRefused() {
        long id = batch("0");
        long tmpl = seed("soebs_tempmanage", "name", "模板", "content", "<p>${pubtitle}</p>");
        DynamicObject b = Store.load("soecadm_pubbat", id);
        b.set("ispubtmpl", true);
        b.set("pubtmpl", tmpl);
        Store.save(b);
        FormView bill = Driver.openBill("soecadm_pubbat", id);
        // Changing a template value and then entering asks for confirmation first; nothing is
        // saved before Yes, so the stored title stays empty until the answer.
        Driver.setValue(bill, "pubtitle", "新标题");
        Driver.operate(bill, "bar_entersave");
        assertTrue(Driver.lastMessage(bill).startsWith("confirm: 检测到公示人员/公示信息/公示举报受理信息发生变化"));
        assertEquals("", Store.load("soecadm_pubbat", id).getString("pubtitle"));
        Driver.answer(bill, MessageBoxResult.Yes);
        assertEquals("新标题", Store.load("soecadm_pubbat", id).getString("pubtitle"));

        StringBuilder longText = new StringBuilder();
        // 50001 characters is one over the 50000 limit, so entering is refused with a tip.
        for (int n = 0; n < 50001; n++) {
            longText.append('字');
        }
        ((RichTextEditor) Driver.lastShown(bill).getControl("emailrichtext")).setText(longText.toString());
        Driver.operate(bill, "bar_entersave");
        assertEquals("tip: 公示内容不能超过50000个字符。", Driver.lastMessage(bill));
    }

    @Test
    void switchingTabsOpensEachListOnceThenRefreshesIt() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_publist");
        // Registration 900 narrows the people list to `zhang` alone.
        p.setCustomParam("appremregid", 900L);
        FormView tabs = Driver.open(p);
        ListView people = (ListView) Driver.lastShown(tabs);
        assertEquals(1, people.getRows().size());
        Tab tab = tabs.getControl("tabap");
        // Activating the entered tab opens that list for the first time.
        tab.activeTab("tab_aldyinp");
        assertEquals("soecadm_pubbat_aldyinp", ((ListView) Driver.lastShown(tabs)).getBillFormId());
        int refreshed = people.getRefreshCount();
        // Returning to the people tab reuses its open list: there are still two shown forms, and
        // the list gets one more refresh.
        tab.activeTab("tab_pubper");
        assertEquals(2, tabs.getShownForms().size());
        assertEquals(refreshed + 1, people.getRefreshCount());
    }
}
