/*
 * Runs the appointment ledger report against the test host and checks its rows, merging, export
 * and filters. setUp must run before each test: it resets the host, clears permissions and sets
 * current user 7. It then seeds two orgs, two appointment types, one person with current-version
 * personal records, and three registrations: one for that person's employee and two for an outside
 * candidate. It also seeds three appointment details, dispatch records for one detail, a publicity
 * entry and a decision with two meeting times. The first test searches unfiltered, and the second
 * narrows the search by type, effect date, name and permitted org.
 */
package kd.sihc.soecadm.formplugin.web.ledger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soecadm.formplugin.web.appremreg.AppRemRegData;
import kd.sihc.soecadm.formplugin.web.publication.PubData;

/** G1 the appointment ledger: records joined with person, publicity, meeting and dispatch data, filtered. */
public class AppRemLedgerReportTest {
    /**
     * Primary keys of the seeded orgs and appointment types, kept so the tests can filter and pick
     * by them.
     */
    private Object org1;
    private Object org2;
    private Object type1;
    private Object type2;

    /**
     * Builds a map from alternating key/value arguments: keys sit at even positions and must be
     * Strings. A repeated key keeps its last value, and an odd-length array throws on the last
     * key. For example, map("a", 1, "b", 2) gives {a=1, b=2}.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Stores one row through the host and returns only its primary key, so calls can nest as
     * reference values inside other seeds.
     */
    private static Object seed(String entity, Object... kv) {
        return Driver.seed(entity, map(kv)).getPkValue();
    }

    /**
     * Parses to local midnight, the same Date the assertions compare against, so day("2024-02-10")
     * equals a stored date entered as that day.
     */
    private static Date day(String d) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(d);
    }

    @BeforeEach
    public void setUp() throws Exception {
        // Wipes the store and permission settings left by an earlier test so every test starts
        // from the same seeded state.
        Driver.reset();
        PermissionServiceHelper.clear();
        // User 7 is the one later limited to org1 in the filter test.
        RequestContext.get().setCurrUserId(7L);
        org1 = seed("haos_adminorghr", "name", "财务部");
        org2 = seed("haos_adminorghr", "name", "人事部");
        type1 = seed("soecadm_appointtype", "name", "聘任");
        type2 = seed("soecadm_appointtype", "name", "提任");
        // Every versioned person record is marked current and active; the first test expects the
        // ledger to take gender, native place, political status and highest education from them.
        Object person = seed("hrpi_person", "name", "张三", "iscurrentversion", "1", "datastatus", "1");
        seed("hrpi_pernontsprop", "person", person, "gender", seed("hbss_sex", "name", "男"),
            "birthday", day("1980-05-01"), "iscurrentversion", "1", "datastatus", "1");
        seed("hrpi_perregion", "person", person, "nativeplace", "北京", "iscurrentversion", "1", "datastatus", "1",
            "politicalstatus", seed("hbss_politicalstatus", "name", "党员"));
        seed("hrpi_pereduexp", "person", person, "education", seed("hbss_diploma", "name", "本科"),
            "ishighestdegree", "1", "iscurrentversion", "1", "datastatus", "1");
        Object emp = seed("hrpi_employee", "name", "张三", "number", "P1", "person", person, "businessstatus", "1");
        // The employee's registration, created 2024-01-01; it later receives two details, the
        // publicity entry and the meeting decision.
        Object reg1 = AppRemRegData.save(seed("soecadm_appremreg", "appremstatus", "C", "employee", emp, "hrperson",
            person, "org", org1, "appremtype", "1", "appremmethod", "1", "isacrpersonnel", "0",
            "createtime", day("2024-01-01"))).getPkValue();
        // An outside candidate with no employee, named directly, with its own diploma and org2.
        Map<String, Object> outer = map("persource", "1", "outpername", "李四", "telephone", "13900000002",
            "appremmethod", "1", "higedu", seed("hbss_diploma", "name", "硕士"), "org", org2, "appremstatus", "C",
            "appremtype", "2", "createtime", day("2024-02-01"));
        Object reg2 = AppRemRegData.save(Driver.seed("soecadm_appremreg", outer).getPkValue()).getPkValue();
        // The same map is reused with status B and a later creation time, giving a third
        // registration; since the ledger still shows three rows, this one adds none.
        outer.putAll(map("appremstatus", "B", "createtime", day("2024-03-01")));
        AppRemRegData.save(Driver.seed("soecadm_appremreg", outer).getPkValue());
        // Only rem1 gets waiting-dispatch and collection records, so only one of reg1's two rows
        // should carry the batch number and probation period.
        Object rem1 = seed("soecadm_apprem", "appremregid", reg1, "appointtype", type1, "affairstype", "1",
            "effectdate", day("2024-03-01"));
        seed("soecadm_apprem", "appremregid", reg1, "appointtype", type2, "affairstype", "0", "effectdate", day("2024-04-01"));
        seed("soecadm_apprem", "appremregid", reg2, "appointtype", type1, "affairstype", "0", "effectdate", day("2024-05-01"));
        seed("soecadm_waitdisp", "appremid", rem1, "probtionperiod", "一年");
        seed("soecadm_appremcoll", "appremid", rem1, "dispbatchnumber", "FW-9");
        // Publicity is entered through the input page, as a user would, so its start date reaches
        // reg1's row.
        FormView pub = PubData.inputPage(seed("soecadm_pubper", "appremregid", reg1, "fullname", "张三"));
        Driver.setValue(pub, "pubstartdate", day("2024-02-10"));
        Driver.operate(pub, "bar_entersave");
        // Two meeting entries; the ledger row is expected to show the later one, 2024-02-25, not
        // the first added.
        DynamicObject deci = Store.newObject("soecadm_discdeci");
        deci.set("appremregid", reg1);
        deci.getDynamicObjectCollection("entryentity").addNew().set("meettime", day("2024-02-20"));
        deci.getDynamicObjectCollection("entryentity").addNew().set("meettime", day("2024-02-25"));
        Store.save(deci);
    }

    @Test
    public void ledgerJoinsRecordsAndMergesPerRecord() throws Throwable {
        FormView v = Driver.open("soecadm_appremledger");
        ReportList list = v.getControl("reportlistap");
        list.search();
        DynamicObjectCollection rows = list.getRows();
        // Three rows: reg1's two details and reg2's one.
        assertEquals(3, rows.size());
        // Expected order puts the outside candidate's row first, then reg1's two rows.
        DynamicObject other = rows.get(0);
        assertEquals("李四", other.getString("fullname"));
        assertEquals("0", other.getString("appremtype"));
        assertEquals("硕士", other.getString("education"));
        DynamicObject first = rows.get(1);
        assertEquals("男", first.getString("gender"));
        assertEquals("本科", first.getString("education"));
        assertEquals("北京", first.getString("nativeplace"));
        assertEquals("党员", first.getString("politicalstatus"));
        assertEquals(day("2024-02-10"), first.get("pubstartdate"));
        assertEquals(day("2024-02-25"), first.get("meettime"));
        assertEquals("1", first.getString("appremtype"));
        // The order of reg1's two rows is not fixed, so the rem1 row is found by its appointment
        // type, which is type1's name.
        DynamicObject withDisp = "聘任".equals(first.getString("appointtype")) ? first : rows.get(2);
        assertEquals("FW-9", withDisp.getString("dispbatchnumber"));
        assertEquals("一年", withDisp.getString("probtionperiod"));
        // Row 2 repeats row 1's person and is merged with it on fullname; row 1 follows a
        // different person and is not.
        assertTrue(list.isMerged(2, "fullname"));
        assertFalse(list.isMerged(1, "fullname"));

        // With only row 2 selected, export yields one row and a download named with the ledger
        // prefix.
        list.selectRows(2);
        DynamicObjectCollection exported = list.export();
        assertEquals(1, exported.size());
        assertTrue(v.getDownloads().get(0).startsWith("任免台账-"));
    }

    @Test
    public void filtersNarrowRecordsDetailsAndOrgs() throws Throwable {
        FormView v = Driver.open("soecadm_appremledger");
        ReportList list = v.getControl("reportlistap");
        // Only one detail has type2.
        Driver.setValue(v, "fl_appointtype", new Object[] {type2});
        list.search();
        assertEquals(1, list.getRows().size());
        assertEquals("提任", list.getRows().get(0).getString("appointtype"));

        // An empty array clears the type filter; with both date bounds at 2024-05-01, reg2's
        // detail still matches, so both bounds include the day itself.
        Driver.setValue(v, "fl_appointtype", new Object[0]);
        Driver.setValue(v, "fl_starteffectdate", day("2024-05-01"));
        Driver.setValue(v, "fl_endeffectdate", day("2024-05-01"));
        list.search();
        assertEquals(1, list.getRows().size());
        assertEquals("李四", list.getRows().get(0).getString("fullname"));

        // Only the start bound is cleared, and the end bound stays at 2024-05-01; with the name
        // filter, reg1's details dated 03-01 and 04-01 remain.
        Driver.setValue(v, "fl_starteffectdate", null);
        list.search(new QFilter("fullname", "like", "%张%"));
        assertEquals(2, list.getRows().size());

        // With user 7 limited to org1, the org picker refuses org2 and accepts org1, and the
        // search returns reg1's two details.
        PermissionServiceHelper.setPermOrgs(7L, Collections.singletonList((Long) org1));
        assertFalse(Driver.pickF7(v, "fl_org", -1, org2));
        assertTrue(Driver.pickF7(v, "fl_org", -1, org1));
        list.search();
        assertEquals(2, list.getRows().size());
    }
}
