package kd.sihc.soecadm.formplugin.web.announce;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;

/** Seeds employees and pending activity bills for the tests of the conversation-type activities. */
public final class ActivityTestData {
    private static long clock = System.currentTimeMillis();

    private ActivityTestData() {
    }

    /** An employee with a person of the name and a primary position relation in force; returns the employee id. */
    public static long employee(String name) {
        DynamicObject person = Driver.seed("hrpi_person", Collections.singletonMap("name", name));
        DynamicObject emp = Driver.seed("hrpi_employee", Collections.singletonMap("person", person.getPkValue()));
        Map<String, Object> rel = new HashMap<>();
        rel.put("employee", emp.getPkValue());
        rel.put("iscurrentversion", "1");
        rel.put("businessstatus", "1");
        rel.put("isprimary", "1");
        Driver.seed("hrpi_empposorgrel", rel);
        return (Long) emp.getPkValue();
    }

    /** A bill of the entity with the status, name and values, and the employees as internal talkers. */
    public static DynamicObject bill(String entity, String status, String fullname, Map<String, Object> values,
        long... talkers) {
        DynamicObject bill = Store.newObject(entity);
        bill.set("activitystatus", status);
        bill.set("fullname", fullname);
        bill.set("fullnumber", "NO-" + fullname);
        clock += 1000;
        bill.set("createtime", new Date(clock));
        bill.set("modifytime", new Date(clock));
        values.forEach(bill::set);
        for (long talker : talkers) {
            bill.getDynamicObjectCollection("convopersonentry").addNew().set("inconvoperson", talker);
        }
        Store.save(bill);
        return Store.load(entity, bill.getPkValue());
    }

    public static Map<String, Object> values(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }
}
