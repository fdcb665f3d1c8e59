/*
 * Checks the track configuration page end to end. One stored track, linked to a form metadata
 * record found by its number, appears as a locked entry row with save hidden. The modify operation
 * shows save, hides modify and enables the grid. Save then refuses a row with no association and
 * writes nothing; once the row is complete, save stores it and locks the grid again.
 */
package kd.sihc.soecadm.formplugin.web.appremtrack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** T2: the track configuration opens locked; modify unlocks it, save checks and stores every group. */
public class AppRemTrackConfigTest {
    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    /**
     * Pairs alternating key and value arguments into a map, a later duplicate key winning; an odd
     * count throws on kv[i + 1] and a non-String key throws on the cast.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void modifyThenSaveReplacesTheGroups() {
        // get(0) throws when no metadata record has this number, so the test needs such a record
        // in the store.
        Object coll = Query.match("bos_formmeta", new QFilter[] {new QFilter("number", "=", "soecadm_appremcoll")})
            .get(0).getPkValue();
        Object home = Query.match("bos_formmeta", new QFilter[] {new QFilter("number", "=", "soecadm_apphome")})
            .get(0).getPkValue();
        Driver.seed("soecadm_appremtrack", map("trackname", "任免执行", "trackseq", 1, "association", new Object[] {coll}));

        FormView v = Driver.open("soecadm_appremtrackconf");
        // The single seeded track gives exactly one row here.
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertEquals("任免执行", v.getModel().getValue("trackname", 0));
        assertFalse(v.isVisible("save"));
        assertFalse(v.isEnabled("entryentity"));

        Driver.operate(v, "modify");
        assertTrue(v.isVisible("save"));
        assertFalse(v.isVisible("modify"));
        assertTrue(v.isEnabled("entryentity"));
        // Besides unlocking the page, modify is expected to have shown a soecadm_subcheck form.
        assertEquals("soecadm_subcheck", Driver.lastShown(v).getEntityId());

        Driver.operate(v, "newentry");
        // The new row is the last one: with the single seeded track, row is 1.
        int row = v.getModel().getEntryRowCount("entryentity") - 1;
        Driver.setValue(v, "trackname", "其他", row);
        Driver.operate(v, "save");
        assertEquals("error: 请选择关联对象。", Driver.lastMessage(v));
        // The refused save left the store at the one seeded track, so nothing was written
        // partially.
        assertEquals(1, Store.loadAll("soecadm_appremtrack").size());

        Driver.setValue(v, "association", new Object[] {home}, row);
        Driver.operate(v, "save");
        assertEquals("success: 保存成功。", Driver.lastMessage(v));
        assertFalse(v.isEnabled("entryentity"));
        List<DynamicObject> tracks = Store.loadAll("soecadm_appremtrack");
        assertEquals(2, tracks.size());
        // A freshly opened page reads both stored tracks back as rows.
        assertEquals(2, Driver.open("soecadm_appremtrackconf").getModel().getEntryRowCount("entryentity"));
    }
}
