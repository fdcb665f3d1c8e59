/*
 * Tests the work record's print template soecadm_appremrec_prt. Print loads data sources either by
 * a QFilter or from given rows, and registers custom sources that are filled from the store.
 * Assertions read each field's formatted output text. setUp seeds a registration through RecData,
 * a record pointing at it with a preparer and a fill date, and a bos_org row used for the org
 * title. In these tests activity rows with activitystatus "1" print their data, while "3", "9" and
 * "0" print nothing.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import static kd.sihc.soecadm.formplugin.web.appremrec.RecData.id;
import static kd.sihc.soecadm.formplugin.web.appremrec.RecData.map;
import static kd.sihc.soecadm.formplugin.web.appremrec.RecData.registration;
import static kd.sihc.soecadm.formplugin.web.appremrec.RecData.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Print;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.field.CollectionField;

/** E4 the work record's print: each data source formatted, the custom ones filled from the store. */
public class AppRemRecPrintTest {
    private DynamicObject reg;
    private DynamicObject rec;

    @BeforeEach
    public void setUp() throws Exception {
        kd.bos.host.Driver.reset();
        reg = registration("张三");
        DynamicObject employee = Store.load("hrpi_employee", reg.getLong("employee_id"));
        // preparer is a multi-value field given as an array of ids; it holds the registration's
        // own employee, so the printed preparer text is that person's name.
        rec = seed("soecadm_appremrec", "appremregid", id(reg), "preparer", new Object[] {id(employee)},
            "filldate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"));
        // The org source prints this org name with the record's title appended.
        seed("bos_org", "name", "集团");
    }

    /**
     * Parses to the minute, for batch dates and meeting times.
     */
    private static java.util.Date day(String d) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(d);
    }

    @Test
    public void recordPrintFillsPreparersBatchesAndMeetings() throws Exception {
        // The batch prints as start.end dates then the mode: 2024-01-02 and 2024-01-09 with the
        // given mode print "2024.01.02-2024.01.09，网站". It is reached only through the active
        // pubper row seeded next.
        DynamicObject bat = seed("soecadm_pubbat", "pubstartdate", day("2024-01-02 00:00"),
            "pubenddate", day("2024-01-09 00:00"), "pubmode", "网站");
        seed("soecadm_pubper", "appremregid", id(reg), "pubbatid", id(bat), "activitystatus", "1");
        // The dispatch batch is found through the active waitdisp row and the batch's
        // dispbatchapprem entry for this registration, giving "FW-01".
        seed("soecadm_waitdisp", "appremregid", id(reg), "activitystatus", "1");
        DynamicObject disp = Store.newObject("soecadm_dispbatch");
        disp.set("dispbatchnumber", "FW-01");
        disp.getDynamicObjectCollection("dispbatchapprem").addNew().set("appremregid", id(reg));
        Store.save(disp);
        // A decision with two meetings. Only one entry is printed, the 2024-02-03 row, formatted
        // as "2024.02.03".
        DynamicObject deci = Store.newObject("soecadm_discdeci");
        deci.set("appremregid", id(reg));
        deci.set("activitystatus", "1");
        deci.getDynamicObjectCollection("entryentity").addNew().set("meettime", day("2024-02-01 10:00"));
        deci.getDynamicObjectCollection("entryentity").addNew().set("meettime", day("2024-02-03 10:00"));
        Store.save(deci);
        // The two invmember persons print as their names joined with "；".
        seed("soecadm_invrecord", "appremregid", id(reg), "activitystatus", "1", "invmember",
            new Object[] {id(seed("hrpi_person", "name", "王五")), id(seed("hrpi_person", "name", "赵六"))});

        // Sources are registered in a chain: the record and the decision by filter, the four
        // custom sources by name, and the workflow activity from a literal row.
        Print print = new Print("soecadm_appremrec_prt")
            .load("soecadm_appremrec", "soecadm_appremrec", new QFilter("id", "=", id(rec)))
            .custom("soecadm_pubbat").custom("soecadm_dispbatch").custom("org").custom("soecadm_invrecord_cus")
            .load("soecadm_discdeci", "soecadm_discdeci", new QFilter("appremregid", "=", id(reg)))
            .load("soecadm_appremrec.workflow.activity", Collections.singletonList(map("a_01.time", "2024-04-06 09:30")));
        assertEquals("张三", print.text("soecadm_appremrec", "preparertxt"));
        // Dates print as yyyy年MM月dd日, so 2024-03-05 gives "2024年03月05日". The activity time
        // "2024-04-06 09:30" drops its time the same way.
        assertEquals("2024年03月05日", print.text("soecadm_appremrec", "filldate"));
        assertEquals("2024.01.02-2024.01.09，网站", print.text("soecadm_pubbat", "pubinfo"));
        assertEquals("FW-01", print.text("soecadm_dispbatch", "dispbatchnumber"));
        assertEquals("王五；赵六", print.text("soecadm_invrecord_cus", "invmembercus"));
        assertEquals("集团干部选拔任用工作纪实表", print.text("org", "orgname"));
        assertEquals("2024年04月06日", print.text("soecadm_appremrec.workflow.activity", "a_01.time"));
        CollectionField meetings = print.rows("soecadm_discdeci").get(0).getCollectionField("entryentity");
        assertEquals(1, meetings.getValue().size());
        assertEquals("2024.02.03", meetings.getValue().get(0).getField("meettime").getOutputText());
        // Even with an empty value, the a_01.activityName row prints its level label.
        assertEquals("一级审批意见", print.outputRow("soecadm_appremrec.workflow.activity", "a_01.activityName", "")
            .getOutputText());
    }

    @Test
    public void disabledActivitiesPrintNothing() throws Exception {
        // The batch has no dates, the pubper is in status "3" and the waitdisp in "9"; both custom
        // sources then print null and the investigation prints an empty string.
        DynamicObject bat = seed("soecadm_pubbat", "pubmode", "网站");
        seed("soecadm_pubper", "appremregid", id(reg), "pubbatid", id(bat), "activitystatus", "3",
            "isinitinvest", "1", "investsit", "属实", "notinvestrsn", "无");
        seed("soecadm_waitdisp", "appremregid", id(reg), "activitystatus", "9");
        Print print = new Print("soecadm_appremrec_prt")
            .load("soecadm_appremrec", "soecadm_appremrec", new QFilter("id", "=", id(rec)))
            .custom("soecadm_pubbat").custom("soecadm_dispbatch")
            .load("soecadm_pubper", "soecadm_pubper", new QFilter("appremregid", "=", id(reg)));
        assertNull(print.text("soecadm_pubbat", "pubinfo"));
        assertNull(print.text("soecadm_dispbatch", "dispbatchnumber"));
        assertEquals("", print.text("soecadm_pubper", "investsit"));

        // Once the same pubper is set to status "1", the investigation prints with a leading comma
        // ("，属实"). With isinitinvest "1", notinvestrsn still prints empty.
        DynamicObject per = Store.loadAll("soecadm_pubper").get(0);
        per.set("activitystatus", "1");
        Store.save(per);
        print = new Print("soecadm_appremrec_prt")
            .load("soecadm_pubper", "soecadm_pubper", new QFilter("appremregid", "=", id(reg)));
        assertEquals("，属实", print.text("soecadm_pubper", "investsit"));
        assertEquals("", print.text("soecadm_pubper", "notinvestrsn"));
    }

    @Test
    public void disabledMotionWithoutAMeetingDatePrintsNothing() {
        // A motion row in status "0" without a meeting date prints empty opinion and conclusion.
        Print print = new Print("soecadm_appremrec_prt").load("soecadm_motion", Collections.singletonList(
            map("activitystatus", "0", "motionopinion", "同意", "motionconclusion", "通过")));
        assertEquals("", print.text("soecadm_motion", "motionopinion"));
        assertEquals("", print.text("soecadm_motion", "motionconclusion"));
    }
}
