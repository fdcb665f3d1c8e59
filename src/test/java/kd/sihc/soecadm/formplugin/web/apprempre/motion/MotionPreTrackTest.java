/*
 * Builds the track opinion form for one motion from seeded data and checks what it shows. That is
 * a combo of the motion's meeting positions with back and next buttons, and, for the current
 * position, the persons followed with their track status and current activity. Persons come from
 * three sources tied to the position: a registration with an activity instance, a completed
 * recommendation's result card, and the meeting card's nominees. The form is opened with the
 * motion id passed as a string custom parameter.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.sihc.soecadm.formplugin.web.appremreg.AppRemRegData;

/** P4 the track opinion of a motion: its positions and the persons followed on each. */
public class MotionPreTrackTest {
    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    /**
     * Seeds an appointment person with the given number and name.
     */
    private static DynamicObject person(String number, String name) {
        return Driver.seed("soecs_appremperson", MotionPreFormTest.map("number", number, "name", name));
    }

    /**
     * Creates and saves an entity from key and value pairs through MotionPreFormTest.map; being a
     * HashMap, it sets fields in no fixed order.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = Store.newObject(entity);
        MotionPreFormTest.map(kv).forEach(o::set);
        Store.save(o);
        return o;
    }

    @Test
    public void trackListsRegisteredRecommendedAndNominatedPersonsByPosition() {
        DynamicObject motion = save("soecadm_motionpre", "billno", "DY-1", "motiontype", "1");
        Object motionId = motion.getPkValue();
        // Two meeting position entries: mode "1" is captioned as a position and mode "0" as a
        // standard position, in that order in the combo.
        DynamicObject p1 = save("soecadm_motmeetpjf7", "motionpreid", motionId, "motiontypemode", "1",
            "mmeetpjcardname", "财务经理");
        save("soecadm_motmeetpjf7", "motionpreid", motionId, "motiontypemode", "0", "mmeetpjcardname", "会计");
        Object zhang = Driver.seed("hrpi_employee", MotionPreFormTest.map("number", "P01", "name", "张三",
            "businessstatus", "1")).getPkValue();
        DynamicObject li = person("P02", "李四");
        DynamicObject wang = person("P03", "王五");
        // The meeting card reuses p1's id and holds one nominee with motionconclusion "1".
        DynamicObject card = Store.newObject("soecadm_motmeetpjcard");
        card.set("id", p1.getPkValue());
        card.set("motionid", motionId);
        card.getDynamicObjectCollection("mmeetpsubentry").addNew().set("mappremperson", wang);
        card.getDynamicObjectCollection("mmeetpsubentry").get(0).set("motionconclusion", "1");
        Store.save(card);
        // A completed recommendation for the motion and a result card tied to p1, holding one
        // person with conclusion "0".
        save("soecadm_demrecpre", "billno", "TJ-1", "motionid", motionId, "demrecstatus", "C");
        DynamicObject res = Store.newObject("soecadm_recrescard");
        res.set("motmeetpj", p1.getPkValue());
        res.getDynamicObjectCollection("rrecsubentry").addNew().set("rappremperson", li);
        res.getDynamicObjectCollection("rrecsubentry").get(0).set("conclusion", "0");
        Store.save(res);
        // A registration for the employee on p1, saved through AppRemRegData.save, plus an
        // activity instance on it whose node 考察 has status and runstatus "1".
        DynamicObject reg = AppRemRegData.save(save("soecadm_appremreg", "billno", "DJ-1", "motionpre", motionId,
            "motpreposition", p1.getPkValue(), "employee", zhang, "appremmethod", "1", "appremstatus", "B",
            "billsource", "1").getPkValue());
        DynamicObject instance = Store.newObject("soecadm_activitygroupins");
        instance.set("billid", reg.getPkValue());
        DynamicObject node = instance.getDynamicObjectCollection("entryentity").addNew();
        node.set("name", "考察");
        node.set("status", "1");
        node.set("runstatus", "1");
        Store.save(instance);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_motpretrack");
        p.setCustomParam("motionid", String.valueOf(motionId));
        FormView track = Driver.open(p);
        List<String> captions = ((ComboEdit) track.getControl("motposition")).getComboItems().stream()
            .map(item -> item.getCaption().getLocaleValue()).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("岗位：财务经理", "标准岗位：会计"), captions);
        // On the first position back is disabled and next enabled.
        assertFalse(track.isEnabled("btn_last"));
        assertTrue(track.isEnabled("btn_next"));

        List<String> rows = track.getModel().getEntryEntity("trackpersonentity").stream()
            .map(r -> r.getString("appremperson.name") + "/" + r.getString("trackstatus") + "/"
                + r.getString("currentactivity")).collect(Collectors.toList());
        // Rows: the registered employee with status 0 at the 考察 node, then the recommended and the
        // nominated persons, both with status 2 at 民主推荐.
        assertEquals(java.util.Arrays.asList("张三/0/考察", "李四/2/民主推荐", "王五/2/民主推荐"), rows);

        // next moves to the standard position, which has no persons; back becomes enabled and next
        // disabled on the last item.
        Driver.operate(track, "next");
        assertTrue(track.getModel().getEntryEntity("trackpersonentity").isEmpty());
        assertTrue(track.isEnabled("btn_last"));
        assertFalse(track.isEnabled("btn_next"));
    }
}
