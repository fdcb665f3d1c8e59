/*
 * Builds the shared fixture for the registration tests: a company and department, one employee
 * with a primary position relation and a cadre category, and registration bills for that employee.
 * values turns alternating key/value arguments into a map, and seed stores one record from such
 * pairs and returns its id. cadre lays out the whole fixture and keeps the ids in fields; bill
 * stores a registration against those ids and saves it again through the form. The fields are set
 * only in cadre, so bill must be called on an instance returned by cadre.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;

/** Seeds an organization, a cadre employee in a position, and registration bills. */
public final class AppRemRegData {
    /**
     * Ids of the seeded records, set in cadre and read by bill and the tests. rel is the
     * employee's position relation and cadreCat the category record.
     */
    long company;
    long dept;
    long position;
    long newPosition;
    long employee;
    long rel;
    long cadreCat;

    /**
     * Arguments alternate key and value: values("a", 1, "b", 2) gives {a=1, b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key, a non-String key throws
     * ClassCastException, a repeated key keeps its last value, and null values are kept.
     */
    static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static long seed(String entity, Object... kv) {
        // The cast expects the stored record's primary key to be a Long; callers link later
        // records by this id.
        return (Long) Driver.seed(entity, values(kv)).getPkValue();
    }

    /** 张三, a cadre (category 处级) holding the full-time main post 处长 of 办公室 in 集团. */
    static AppRemRegData cadre() {
        AppRemRegData d = new AppRemRegData();
        // The position type with fixed id 1010 is used again as the relation's postype, and the
        // same number is given as the labour relation class.
        seed("hbss_postype", "id", 1010L, "name", "全职", "enable", "1");
        d.company = seed("haos_adminorghr", "name", "集团", "boid", 1L);
        d.dept = seed("haos_adminorghr", "name", "办公室", "boid", 2L, "company", d.company, "parentorg", d.company);
        d.position = seed("hbpm_positionhr", "name", "处长", "boid", 3L, "adminorg", d.dept);
        d.newPosition = seed("hbpm_positionhr", "name", "局长", "boid", 4L, "adminorg", d.dept);
        long p = seed("hrpi_person", "name", "张三", "phone", "13800000000");
        d.employee = seed("hrpi_employee", "name", "张三", "person", p, "businessstatus", "1", "iscurrentversion", "1",
            "initstatus", "2", "datastatus", "1", "laborreltype", seed("hbss_laborreltype", "laborreltypecls", 1010L));
        // The relation is primary and current, and it begins at the epoch start, well before any
        // test date.
        d.rel = seed("hrpi_empposorgrel", "employee", d.employee, "company", d.company, "adminorg", d.dept,
            "position", d.position, "postype", 1010L, "isprimary", "1", "apositiontype", "1", "businessstatus", "1",
            "iscurrentversion", "1", "bsed", new Date(0));
        // The employee is saved again pointing at its relation, which needs the relation id and so
        // has to come after it.
        DynamicObject emp = Store.load("hrpi_employee", d.employee);
        emp.set("hrpi_empposorgrel", d.rel);
        Store.save(emp);
        d.cadreCat = seed("hbss_cadrecategory", "name", "处级");
        seed("soecadm_appremrel", "employee", d.employee, "empposrel", d.rel, "cadrecat", d.cadreCat, "datastatus", "1");
        return d;
    }

    /** A registration of the employee, saved through its form: remove 处长, appoint 局长 as main post. */
    long bill(String appremType) {
        // Each call makes a new bill with two rows. The removal row covers position, is flagged
        // main and is linked to rel; the appointment row is a main post for newPosition.
        // appremType may be null.
        DynamicObject b = Store.newObject("soecadm_appremreg");
        b.set("billno", "REG-001");
        b.set("employee", employee);
        b.set("appremtype", appremType);
        b.set("appremmethod", "1");
        b.set("isacrpersonnel", "0");
        b.set("apostpattern", "1");
        DynamicObject r = b.getDynamicObjectCollection("rentryentity").addNew();
        r.set("rcompany", company);
        r.set("rorg", dept);
        r.set("rposition", position);
        r.set("rpostpattern", "1");
        r.set("isremjob", "1");
        r.set("isrmainpost", "1");
        r.set("rempposorgrelid", rel);
        DynamicObject a = b.getDynamicObjectCollection("aentryentity").addNew();
        a.set("acompany", company);
        a.set("aorg", dept);
        a.set("aposition", newPosition);
        // Each call seeds its own appointment type record with appremtype 1.
        a.set("aappointtype", seed("soecadm_appointtype", "name", "提任", "appremtype", "1", "enable", "1"));
        a.set("isamainpost", "1");
        Store.save(b);
        return (Long) save(b.getPkValue()).getPkValue();
    }

    /** Saves a stored registration through its form, whose save links the person and names the posts; reloaded. */
    public static DynamicObject save(Object regId) {
        Driver.operate(Driver.openBill("soecadm_appremreg", regId), "save");
        return Store.load("soecadm_appremreg", regId);
    }
}
