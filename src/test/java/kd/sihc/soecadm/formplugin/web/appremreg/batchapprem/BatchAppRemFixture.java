/*
 * Shared setup for the batch appointment-and-removal tests. Before each test it resets the host
 * and seeds records in dependency order: org units, a position, a post type, a cadre category, an
 * appointment type and a removal type, then three employees and the primary position relations of
 * two of them. Subclasses read the stored zhang and position ids. They build import rows with
 * appoint and map, whose codes match the seeded numbers.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.core.EntryImporter;

/** Seeds an organization, a position, types and three employees (E002 has left). */
abstract class BatchAppRemFixture {
    static final String FORM = "soecadm_batchapprem";
    long zhang;
    long position;

    /**
     * Seeds one record from key-value pairs and returns its primary key, which is cast to Long and
     * unboxed, so later records can link to it by id.
     */
    static long seed(String entity, Object... kv) {
        return (Long) Driver.seed(entity, map(kv)).getPkValue();
    }

    /**
     * Pairs each even-indexed key with the value after it, e.g. map("a", 1, "b", 2) gives {a=1,
     * b=2}. An odd argument count throws ArrayIndexOutOfBoundsException, and a repeated key keeps
     * its last value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @BeforeEach
    void setUp() throws Exception {
        Driver.reset();
        long company = seed("haos_adminorghr", "number", "C1", "name", "集团");
        long dept = seed("haos_adminorghr", "number", "D1", "name", "办公室", "company", company);
        position = seed("hbpm_positionhr", "number", "P1", "name", "处长", "adminorg", dept);
        long posType = seed("hbss_postype", "number", "PT1", "name", "全职");
        seed("hbss_cadrecategory", "number", "CC1", "name", "处级");
        seed("soecadm_appointtype", "number", "AT1", "name", "新任", "appremtype", "1", "enable", "1");
        seed("soecadm_appointtype", "number", "RT1", "name", "免职", "appremtype", "2", "enable", "1");
        // The date is parsed so startdate holds a Date rather than text. The parse can throw
        // ParseException, hence the throws clause on setUp.
        java.util.Date start = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2020-01-01");
        zhang = seed("hrpi_employee", "empnumber", "E001", "name", "张三", "startdate", start, "businessstatus", "1");
        seed("hrpi_employee", "empnumber", "E002", "name", "李四", "startdate", start, "businessstatus", "0");
        long wang = seed("hrpi_employee", "empnumber", "E003", "name", "王五", "startdate", start, "businessstatus", "1");
        // E002 gets no position relation; E001 and E003 both hold P1 in D1 as their primary post.
        for (long e : new long[] {zhang, wang}) {
            seed("hrpi_empposorgrel", "employee", e, "company", company, "adminorg", dept, "position", position,
                "postype", posType, "isprimary", "1", "businessstatus", "1", "iscurrentversion", "1");
        }
    }

    /**
     * Returns a fresh mutable map on each call, so a test may remove or change keys of one row
     * without touching another; every code in it names a record seeded above.
     */
    static Map<String, Object> appoint(String number) {
        return map("empnumber", number, "startdate", "2020-01-01", "appremtype", "1", "appremmethod", "1",
            "positionchangetype", "1", "apostpattern", "1", "company.number", "C1", "adminorg.number", "D1",
            "position.number", "P1", "postype", "PT1", "ismainpost", "1", "cadrecategory", "CC1",
            "aappointtype", "AT1");
    }

}
