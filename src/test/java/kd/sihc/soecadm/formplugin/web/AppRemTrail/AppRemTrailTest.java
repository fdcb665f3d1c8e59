/*
 * Tests the appointment track view. Seeded track rows, with a name, a sequence and associated form
 * rows, decide which group and activity panels show, which labels they carry and which page opens
 * inside the view. Before any click, the first group's first form is already shown. Clicking a
 * group shows the activity tab and opens that group's first form, and clicking an activity opens
 * its own form. Each test starts from a reset host and seeds its own rows.
 */
package kd.sihc.soecadm.formplugin.web.AppRemTrail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.host.Driver;
import kd.bos.host.Query;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** T1: the track view shows the configured groups and opens the picked activity's page inside it. */
public class AppRemTrailTest {
    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    /**
     * Builds a map from alternating key and value arguments, so map("a", 1, "b", 2) holds two
     * entries.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The form's row that the host keeps for each metadata file. */
    private static Object form(String number) {
        // The association field takes the primary key of the form's metadata row, not its number,
        // so this fetches the first bos_formmeta row with that number.
        return Query.match("bos_formmeta", new QFilter[] {new QFilter("number", "=", number)}).get(0).getPkValue();
    }

    @Test
    public void groupsAndActivitiesOpenTheirPages() {
        Object coll = form("soecadm_appremcoll");
        Object home = form("soecadm_apphome");
        Object none = form("soecadm_nodata");
        Driver.seed("soecadm_appremtrack", map("trackname", "任免执行", "trackseq", 1, "association", new Object[] {coll}));
        Driver.seed("soecadm_appremtrack", map("trackname", "其他", "trackseq", 2, "association", new Object[] {home, none}));

        FormView v = Driver.open("soecadm_appremtrail");
        // With two groups only flexgroup0 and flexgroup1 show, and there is no divider after the
        // last group. Label index 1 carries the name of the group with trackseq 2.
        assertTrue(v.isVisible("flexgroup1"));
        assertFalse(v.isVisible("flexgroup2"));
        assertFalse(v.isVisible("flexdivide1"));
        assertEquals("其他", ((Label) v.getControl("grouplabelap1")).getText());
        assertEquals("任免协作单", ((Label) v.getControl("activelabel0")).getText());
        // The activity tab stays hidden, and the collaboration list opens without its close
        // button.
        assertFalse(v.isVisible("activetab"));
        FormView list = Driver.lastShown(v);
        assertEquals("soecadm_appremcoll", list.getEntityId());
        assertFalse(list.isVisible("tblclose"));

        Driver.click(v, "flexgroup1");
        assertTrue(v.isVisible("activetab"));
        assertTrue(v.isVisible("flexactive1"));
        assertEquals("soecadm_apphome", Driver.lastShown(v).getEntityId());
        // The group click opens the first associated form in the activitelist target of the view.
        assertEquals("activitelist", Driver.lastShown(v).getFormShowParameter().getOpenStyle().getTargetKey());

        Driver.click(v, "flexactive1");
        assertEquals("soecadm_nodata", Driver.lastShown(v).getEntityId());
    }

    @Test
    public void noGroupsOrAGroupWithoutActivitiesOpenEmpty() {
        // With no track rows even the first group panel stays hidden.
        assertFalse(Driver.open("soecadm_appremtrail").isVisible("flexgroup0"));

        Driver.seed("soecadm_appremtrack", map("trackname", "空", "trackseq", 1, "association", new Object[0]));
        FormView v = Driver.open("soecadm_appremtrail");
        // A group whose association is empty still shows its own panel, but it has no activity
        // panel.
        assertTrue(v.isVisible("flexgroup0"));
        assertFalse(v.isVisible("flexactive0"));
    }
}
