/*
 * Opening soecadm_apphome should hide or show the pool branch of a stored app's menus according to
 * the soebs_sihcconfig movepoolstatus flag. setUp stores a bos_devportal_bizapp whose menus form a
 * tree: root has children other and pool, and pool has child m1, all visible. It then seeds a
 * soecadm app record pointing to it through bizappid. visible reloads that record and reads one
 * menu's flag.
 */
package kd.sihc.soecadm.formplugin.web.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Driver;
import kd.bos.host.Store;

/** H1: opening the home page makes the pool menu, and its parents, follow the pool status. */
public class AppHomeTest {
    private Object extApp;

    @BeforeEach
    public void setUp() {
        Driver.reset();
        DynamicObject ext = Store.newObject("bos_devportal_bizapp");
        DynamicObjectCollection menus = ext.getDynamicObjectCollection("menus");
        // Each row is menuid, parentid, formnumber, visible.
        String[][] rows = {{"root", "app", "", "true"}, {"other", "root", "soecadm_appremcoll", "true"}, {"pool", "root", "", "true"},
            {"m1", "pool", "soebs_intopoolperson", "true"}};
        for (String[] r : rows) {
            DynamicObject m = menus.addNew();
            m.set("menuid", r[0]);
            m.set("parentid", r[1]);
            m.set("formnumber", r[2]);
            m.set("visible", r[3]);
        }
        Store.save(ext);
        extApp = ext.getPkValue();
        Driver.seed("bos_devportal_bizapp", map("number", "soecadm", "bizappid", String.valueOf(extApp)));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private String visible(String menuId) {
        for (DynamicObject m : Store.load("bos_devportal_bizapp", extApp).getDynamicObjectCollection("menus")) {
            if (menuId.equals(m.getString("menuid"))) {
                return m.getString("visible");
            }
        }
        // Returns null when no menu has that id.
        return null;
    }

    @Test
    public void poolMenuFollowsThePoolStatus() {
        // With no config record m1 and its parent pool are hidden and root stays visible; after
        // seeding the flag as true, reopening shows both again.
        Driver.open("soecadm_apphome");
        assertEquals("false", visible("m1"));
        assertEquals("false", visible("pool"));
        assertEquals("true", visible("root"));

        Driver.seed("soebs_sihcconfig", map("movepoolstatus", true));
        Driver.open("soecadm_apphome");
        assertEquals("true", visible("m1"));
        assertEquals("true", visible("pool"));
    }
}
