/*
 * Tests that the print plugins fill their custom print fields. The review-material print shows the
 * employee's current primary post as the org name followed by the position name. The
 * interview-record print joins the leaders' names into one string and lists each member with their
 * post in a dynamic grid. Each case seeds data through Driver, builds a Print for the print
 * template, loads the bill by an id filter, registers the custom data source, and reads the value
 * back by data-source key and field.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Driver;
import kd.bos.host.Print;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

/** C12 print data of the review materials (current post) and of the interview record (leaders, members' posts). */
public class StandardFormPrintTest {
    /**
     * Builds a map from alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Returns the seeded row's primary key rather than the row, so calls can be nested to pass one
     * seeded row as another's reference.
     */
    private static Object seed(String entity, Object... kv) {
        return Driver.seed(entity, map(kv)).getPkValue();
    }

    @BeforeEach
    public void setUp() {
        // Clears the seeded store so that rows from one test never reach the next.
        Driver.reset();
    }

    /**
     * Seeds a post relation marked primary, in business and current version. The key argument
     * names the owner field, "employee" or "person", so one helper serves both prints.
     */
    private static Object mainPost(String key, Object owner, String org, String position) {
        return seed("hrpi_empposorgrel", key, owner, "isprimary", "1", "businessstatus", "1", "iscurrentversion", "1",
            "adminorg", seed("haos_adminorghr", "name", org), "position", seed("hbpm_positionhr", "name", position));
    }

    @Test
    public void reviewMaterialsPrintTheCurrentPost() {
        Object employee = seed("hrpi_employee", "name", "张三");
        mainPost("employee", employee, "财务部", "主任");
        // The review file reaches the employee only through the registration it points at.
        Object reg = seed("soecadm_appremreg", "employee", employee);
        Object review = seed("soecadm_reviewfile", "appremregid", reg);
        Print print = new Print("soecadm_reviewfile_prt")
            .load("soecadm_reviewfile", "soecadm_reviewfile", new QFilter("id", "=", review)).custom("getPositionName");
        // Org "财务部" plus position "主任" are concatenated with no separator into "财务部主任".
        assertEquals("财务部主任", print.text("getPositionName", "positionname"));

        // This registration carries only an outside person's name and no employee, so no post can
        // be found and the field stays null.
        Object none = seed("soecadm_reviewfile", "appremregid", seed("soecadm_appremreg", "outpername", "外部"));
        print = new Print("soecadm_reviewfile_prt")
            .load("soecadm_reviewfile", "soecadm_reviewfile", new QFilter("id", "=", none)).custom("getPositionName");
        assertNull(print.text("getPositionName", "positionname"));
    }

    @Test
    public void interviewRecordPrintsLeadersAndMembersWithTheirPosts() {
        Object p1 = seed("hrpi_person", "name", "张三");
        Object p2 = seed("hrpi_person", "name", "李四");
        mainPost("person", p1, "组织部", "部长");
        // Both people are leaders and members, but only p1 has a post.
        Object rec = seed("soecadm_invrecord", "invmember", new Object[] {p1, p2}, "invleader", new Object[] {p1, p2});
        Print print = new Print("soecadm_talkgroup_prt")
            .load("soecadm_invrecord", "soecadm_invrecord", new QFilter("id", "=", rec))
            .custom("customdata").grid("DynamicLayoutGrid", 2);
        // Leaders are joined with "、" in the order they were given.
        assertEquals("张三、李四", print.text("customdata", "invleaderstr"));
        List<List<PWGridCellBo>> rows = print.gridRows("DynamicLayoutGrid");
        assertEquals(2, rows.size());
        assertEquals("张三", rows.get(0).get(0).getOutputText());
        assertEquals("部长", rows.get(0).get(1).getOutputText());
        assertEquals("李四", rows.get(1).get(0).getOutputText());
        // p2 has no primary post, so the post cell of the second row has no text.
        assertNull(rows.get(1).get(1).getOutputText());
    }
}
