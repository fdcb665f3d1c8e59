/*
 * Tests the appointment affairs configuration and the tabbed configuration page. The affairs form
 * opens empty with a placeholder panel, and its filter grid offers only four fields. When the
 * radio group is "3", saving needs at least one scene. Each scene row keeps its own filter
 * condition, which the grid swaps in on row click, and a successful save switches the form to view
 * and reopens the single saved record in view. The tabbed page shows the parameter form on open
 * and each tab's form once, targeted at its tab; closing from the inner form's toolbar closes the
 * page.
 */
package kd.sihc.soecadm.formplugin.web.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** F1 the affairs configuration with its scenes and conditions; F2 the configuration tabs. */
public class AppRemConfTest {
    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    /**
     * Builds a filter condition with one row: the given field, compare type "67" and a single
     * value.
     */
    private static FilterCondition condition(String field, String value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType("67");
        row.setValue(Collections.singletonList(value));
        FilterCondition c = new FilterCondition();
        c.getFilterRow().add(row);
        return c;
    }

    @Test
    public void affairsScenesKeepTheirOwnConditionsAndSaveOnce() {
        FormView v = Driver.open("soecadm_appremaffirsconf");
        assertEquals("任免事务配置", v.getTitle());
        assertTrue(v.isVisible("nonedata"));
        FilterGrid grid = v.getControl("filtergridap");
        List<Object> captions = grid.getFieldColumns().stream().map(c -> c.get("fieldName") + "=" + c.get("fieldCaption"))
            .collect(Collectors.toList());
        assertTrue(captions.contains("org.name=人事管理组织"));
        // Each offered column must be one of appremtype, isacrpersonnel, org.name or
        // positionchangetype.
        assertTrue(captions.stream().allMatch(c -> c.toString().matches("(appremtype|isacrpersonnel|org.name|positionchangetype)=.*")));

        Driver.setValue(v, "radiogroup", "3");
        Driver.operate(v, "save");
        // With the radio group at "3" and no scene rows, the save is refused.
        assertEquals("error: 请至少添加一种场景。", Driver.lastMessage(v));

        Driver.operate(v, "newentry");
        Driver.operate(v, "newentry");
        assertTrue(v.isVisible("senceconf"));
        EntryGrid sences = v.getControl("sence");
        // Clicking a scene row loads that scene's name and condition into the shared grid.
        sences.rowClick(0);
        Driver.setValue(v, "sencenameview", "跨单位");
        grid.SetValue(condition("isacrpersonnel", "1"));
        sences.rowClick(1);
        // A new scene starts with no condition, so the first scene's condition is not carried
        // over.
        assertNull(grid.getFilterGridState().getFilterCondition());
        Driver.setValue(v, "sencenameview", "本单位");
        grid.SetValue(condition("isacrpersonnel", "0"));
        sences.rowClick(0);
        // Going back to scene 0 restores its own value "1", not the "0" just entered for scene 1.
        assertEquals("1", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue().get(0));

        Driver.operate(v, "save");
        assertFalse(v.isVisible("bar_save"));
        assertEquals(OperationStatus.VIEW, v.getFormShowParameter().getStatus());
        DynamicObject saved = Store.loadAll("soecadm_appremaffirsconf").get(0);
        assertEquals("跨单位", saved.getDynamicObjectCollection("sence").get(0).getString("sencename"));
        // The condition is stored as a serialized string in which the value appears quoted.
        assertTrue(saved.getDynamicObjectCollection("sence").get(1).getString("condition").contains("\"0\""));

        // Opening again loads the saved record in view instead of a new blank one.
        FormView again = Driver.open("soecadm_appremaffirsconf");
        assertEquals(OperationStatus.VIEW, again.getStatus());
        assertEquals(saved.getPkValue(), again.getModel().getPKValue());
    }

    @Test
    public void tabsOpenTheirFormOnce() {
        FormView v = Driver.open("soecadm_appremconf");
        // The parameter form is shown at open, before any tab is activated.
        assertEquals("soebs_sihcconfig", Driver.lastShown(v).getEntityId());
        Tab tab = v.getControl("tabap");
        tab.activeTab("tab_affairs");
        FormView affairs = Driver.lastShown(v);
        assertEquals("soecadm_appremaffirsconf", affairs.getEntityId());
        assertEquals("tab_affairs", affairs.getFormShowParameter().getOpenStyle().getTargetKey());
        tab.activeTab("tab_param");
        // Returning to tab_param opens no further form, so only the two forms exist.
        assertEquals(2, v.getShownForms().size());
        Driver.itemClick(affairs, "tbmain", "close");
        assertTrue(v.isClosed());
    }
}
