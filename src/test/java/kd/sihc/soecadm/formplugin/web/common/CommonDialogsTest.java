/*
 * Drives three shared dialogs. Batch fill on a stored motion copies the dialog's values into the
 * selected rows of one entry. Its header F7 offers only removal types, and a single matching type
 * or reason group is preselected; empty dialog fields leave row values alone. The interlocutor
 * picker on the conversation page adds employees as entry rows, leaves already chosen ones out of
 * the next pick and caps a pick at 200. Changing the category clears rows or the external name. A
 * batch page's picker refuses more rows than remain under 200.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** C1 batch-fill dialog, C2 interlocutor picking, C3 F7 selection limit. */
public class CommonDialogsTest {

    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    /**
     * Package-private so CommonListsTest can import it statically. Pairs alternating key and value
     * arguments, a later duplicate key winning; an odd count fails on kv[i + 1].
     */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** A stored removal motion with two persons, opened as its form: the batch fill's parent. */
    private static FormView motionPreParent(String entry) {
        DynamicObject motion = Store.newObject("soecadm_motionpre");
        motion.set("motiontype", "2");
        motion.set("ismotionmeet", true);
        // Each of the two persons gets a row in motionrentry and a row in mmotionrentry that share
        // the same relation record, so both batch fill variants find two rows.
        for (String name : new String[] {"甲", "乙"}) {
            DynamicObject rel = Driver.seed("hrpi_empposorgrel", m("name", name));
            motion.getDynamicObjectCollection("motionrentry").addNew().set("empposrel", rel);
            motion.getDynamicObjectCollection("mmotionrentry").addNew().set("mempposrel", rel);
        }
        Store.save(motion);
        return Driver.openBill("soecadm_motionpre", motion.getPkValue());
    }

    /**
     * Runs the operation on the parent and returns the form it showed last, which is the batch
     * fill dialog.
     */
    private static FormView openBatchFill(FormView parent, String opKey) {
        Driver.operate(parent, opKey);
        return Driver.lastShown(parent);
    }

    @Test
    public void batchFillCopiesRemovalTypeIntoSelectedRowsButSkipsRowsNotRemoved() {
        // Exactly one type with appremtype "2" and one reason group with it exist, the case in
        // which the dialog preselects both; the type "1" record must not be chosen.
        DynamicObject removal = Driver.seed("soecadm_appointtype", m("appremtype", "2", "name", "免职"));
        Driver.seed("soecadm_appointtype", m("appremtype", "1", "name", "任命"));
        DynamicObject reason = Driver.seed("soecadm_apptreasongroup", m("appremtype", "2", "name", "工作需要"));
        FormView parent = motionPreParent("motionrentry");
        // Both rows are selected, but only row 0 has isremjob "1"; row 1, with "0", is expected to
        // stay empty after the fill.
        parent.getModel().setValue("isremjob", "1", 0);
        parent.getModel().setValue("isremjob", "0", 1);
        Driver.selectEntryRows(parent, "motionrentry", 0, 1);

        FormView dialog = openBatchFill(parent, "batchfill");
        // The removal variant opens at an inline height of 208px, shows the type field and hides
        // the meeting conclusion.
        assertEquals("208px", dialog.getFormShowParameter().getOpenStyle().getInlineStyleCss().getHeight());
        assertTrue(dialog.isVisible("rappointtype"));
        assertFalse(dialog.isVisible("rmotionconclusion"));
        // the only removal type and reason group are preselected
        assertEquals(removal.getPkValue(), ((DynamicObject) dialog.getModel().getValue("rappointtype")).getPkValue());
        // OK closes the dialog and writes its values into the selected parent rows.
        Driver.click(dialog, "btnok");

        assertTrue(dialog.isClosed());
        assertEquals(reason.getPkValue(),
            ((DynamicObject) parent.getModel().getValue("rapptreasongroup", 0)).getPkValue());
        assertEquals(removal.getPkValue(), ((DynamicObject) parent.getModel().getValue("rappointtype", 0)).getPkValue());
        assertNull(parent.getModel().getValue("rappointtype", 1));
    }

    @Test
    public void batchFillRulesF7FilterAndEmptyFieldsKeepParentValues() {
        // Two types with appremtype "2" now exist, so nothing is preselected and the user must
        // pick one.
        DynamicObject appoint = Driver.seed("soecadm_appointtype", m("appremtype", "1", "name", "任命"));
        Driver.seed("soecadm_appointtype", m("appremtype", "2", "name", "免职A"));
        DynamicObject removal = Driver.seed("soecadm_appointtype", m("appremtype", "2", "name", "免职B"));
        FormView parent = motionPreParent("motionrentry");
        Driver.selectEntryRows(parent, "motionrentry", 1);
        FormView dialog = openBatchFill(parent, "batchfill");
        // two removal types: none preselected; appointment types are not offered
        assertNull(dialog.getModel().getValue("rappointtype"));
        // Row index -1 addresses the header field. pickF7 returns false for the appointment type
        // because the F7 offers only removal types.
        assertFalse(Driver.pickF7(dialog, "rappointtype", -1, appoint.getPkValue()));
        assertTrue(Driver.pickF7(dialog, "rappointtype", -1, removal.getPkValue()));
        Driver.click(dialog, "btnok");
        // Only row 1 was selected, so row 0 gets no type.
        assertNull(parent.getModel().getValue("rappointtype", 0));
        assertEquals(removal.getPkValue(), ((DynamicObject) parent.getModel().getValue("rappointtype", 1)).getPkValue());

        // the meeting conclusion variant: a filled conclusion is copied, the empty opinion leaves the row's own
        FormView meeting = motionPreParent("mmotionrentry");
        // Row 0 carries its own opinion; the dialog's opinion stays empty, so the fill must not
        // overwrite it.
        meeting.getModel().setValue("rmotionopinion", "原意见", 0);
        Driver.selectEntryRows(meeting, "mmotionrentry", 0);
        FormView fill = openBatchFill(meeting, "mbatchfill");
        assertFalse(fill.isVisible("rappointtype"));
        Driver.setValue(fill, "rmotionconclusion", "1");
        Driver.click(fill, "btnok");
        assertEquals("1", meeting.getModel().getValue("rmotionconclusion", 0));
        assertEquals("原意见", meeting.getModel().getValue("rmotionopinion", 0));
    }

    /**
     * Seeds a person, an employee and one relation flagged current, business status "1" and
     * primary. A picked employee is expected to arrive as an empposorgrel row value. Returns the
     * employee, whose pk the picker selects by.
     */
    private static DynamicObject employee(String name) {
        DynamicObject person = Driver.seed("hrpi_person", m("name", name));
        DynamicObject emp = Driver.seed("hrpi_employee", m("person", person.getPkValue()));
        Driver.seed("hrpi_empposorgrel", m("employee", emp.getPkValue(), "iscurrentversion", "1",
            "businessstatus", "1", "isprimary", "1"));
        return emp;
    }

    @Test
    public void interlocutorsArePickedAndJoinedWithTheExternalOne() {
        DynamicObject zhang = employee("张三");
        DynamicObject li = employee("李四");
        FormView convo = Driver.open("soecadm_rec_convo");
        // A new conversation starts in category "A" with the external person panel hidden.
        assertEquals("A", convo.getModel().getValue("percategory"));
        assertFalse(convo.isVisible("outperflex"));

        Driver.itemClick(convo, "advcontoolbarap", "add_icper");
        ListView picker = (ListView) Driver.lastShown(convo);
        // The add_icper toolbar item opens the hrpi_employeef7redlist list as the picker.
        assertEquals("hrpi_employeef7redlist", picker.getBillFormId());
        Driver.select(picker, zhang.getPkValue(), li.getPkValue());
        Driver.click(picker, "btnok");
        assertEquals(2, convo.getModel().getEntryEntity("convopersonentry").size());
        assertTrue(convo.getModel().getValue("empposorgrel", 1) instanceof DynamicObject);

        // Category "C" shows both the internal and the external person panels.
        Driver.setValue(convo, "percategory", "C");
        assertTrue(convo.isVisible("inperflex") && convo.isVisible("outperflex"));
        Driver.setValue(convo, "convoperson", "王五");
        Driver.operate(convo, "save");
        DynamicObject saved = kd.bos.host.Store.load("soecadm_convo", convo.getModel().getPKValue());
        // The joined field lists the internal names in row order and then the external name,
        // separated by a full-width semicolon.
        assertEquals("张三；李四；王五", saved.getString("jconvoperson"));

        // a second pick leaves out those already chosen
        Driver.itemClick(convo, "advcontoolbarap", "add_icper");
        // Both seeded employees are already rows, so the second picker lists none.
        assertEquals(0, ((ListView) Driver.lastShown(convo)).getRows().size());
    }

    @Test
    public void interlocutorCategoryRulesAndTheLimitOf200() {
        FormView convo = Driver.open("soecadm_rec_convo");
        // 201 employees is one over the limit: the entry takes 200 and a tip names the limit.
        Object[] pks = new Object[201];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = employee("人" + i).getPkValue();
        }
        Driver.itemClick(convo, "advcontoolbarap", "add_icper");
        ListView picker = (ListView) Driver.lastShown(convo);
        Driver.select(picker, pks);
        Driver.click(picker, "btnok");
        assertEquals(200, convo.getModel().getEntryEntity("convopersonentry").size());
        assertEquals("tip: 最多可选择200条数据执行。", Driver.lastMessage(convo));

        // external only: the internal rows go; no category: the external one goes too
        Driver.setValue(convo, "percategory", "B");
        assertEquals(0, convo.getModel().getEntryEntity("convopersonentry").size());
        assertFalse(convo.isVisible("inperflex"));
        Driver.setValue(convo, "convoperson", "王五");
        // An empty category also clears the external name and hides its panel.
        Driver.setValue(convo, "percategory", "");
        assertTrue(kd.bos.dataentity.utils.StringUtils.isEmpty((String) convo.getModel().getValue("convoperson")));
        assertFalse(convo.isVisible("outperflex"));
    }

    @Test
    public void f7PickerRefusesMoreRowsThanRemainUnderTheLimit() {
        // the integrity conversation batch page opens its picker with the room left under 200: here one row
        java.util.List<Object> selected = new java.util.ArrayList<>();
        // 197 + 2 = 199 selected list rows leave 200 - 199 = 1 pick. The final count of 3 entry
        // rows shows that only the two status "0" rows reached the batch page.
        for (int i = 0; i < 197; i++) {
            selected.add(Driver.seed("soecadm_intconvo", m("fullname", "已" + i, "activitystatus", "2")).getPkValue());
        }
        selected.add(Driver.seed("soecadm_intconvo", m("fullname", "丙", "activitystatus", "0")).getPkValue());
        selected.add(Driver.seed("soecadm_intconvo", m("fullname", "丁", "activitystatus", "0")).getPkValue());
        DynamicObject a = Driver.seed("soecadm_intconvo", m("fullname", "甲", "activitystatus", "0"));
        DynamicObject b = Driver.seed("soecadm_intconvo", m("fullname", "乙", "activitystatus", "0"));
        ListView list = Driver.openList("soecadm_intconvo");
        Driver.select(list, selected.toArray());
        Driver.operate(list, "enter");
        FormView batch = Driver.lastShown(list);
        Driver.itemClick(batch, "intconvotoolbar", "btn_add");
        ListView picker = (ListView) Driver.lastShown(batch);

        Driver.select(picker, a.getPkValue(), b.getPkValue());
        Driver.click(picker, "btnok");
        // Two picks against room for one keep the picker open, and the tip shows the remaining 1.
        assertFalse(picker.isClosed());
        assertEquals("tip: 最多可选择1条数据执行。", Driver.lastMessage(picker));

        Driver.select(picker, b.getPkValue());
        Driver.click(picker, "btnok");
        // A single pick fits: the picker closes and the batch page gains its third row.
        assertTrue(picker.isClosed());
        assertEquals(3, batch.getModel().getEntryRowCount("entryentity"));
    }
}
