package kd.sihc.soecadm.formplugin.web.appremrec;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;

/** Seed data of a registration and its work record. */
final class RecData {
    private RecData() {
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static DynamicObject seed(String entity, Object... kv) {
        return Driver.seed(entity, map(kv));
    }

    static Object id(DynamicObject o) {
        return o.getPkValue();
    }

    /** A person, his employee and a registration in status B, saved through its form, which links the person. */
    static DynamicObject registration(String personName) {
        DynamicObject person = seed("hrpi_person", "name", personName, "number", "P001");
        DynamicObject employee = seed("hrpi_employee", "person", id(person), "name", personName, "number", "P001",
            "businessstatus", "1");
        DynamicObject reg = seed("soecadm_appremreg", "hrperson", id(person), "employee", id(employee),
            "appremstatus", "B", "appremtype", "2");
        return kd.sihc.soecadm.formplugin.web.appremreg.AppRemRegData.save(id(reg));
    }
}
