package kd.sihc.soecadm.formplugin.web.convo;

import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.bill;
import static kd.sihc.soecadm.formplugin.web.announce.ActivityTestData.values;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class ScratchTest {
    @Test
    public void t() {
        Driver.reset();
        DynamicObject first = bill("soecadm_convo", "0", "甲", values());
        DynamicObject second = bill("soecadm_convo", "0", "乙", values());
        ListView list = Driver.openList("soecadm_convo");
        Driver.select(list, first.getPkValue(), second.getPkValue());
        Driver.operate(list, "inpconvo");
        FormView multi = Driver.lastShown(list);
        Driver.itemClick(multi, "toolbar_operation", "btn_add");
        ListView picker = (ListView) Driver.lastShown(multi);
        System.out.println("PICKER " + picker.getFormId() + " " + multi.getModel().getValue("convoaddr"));
        DynamicObject third = bill("soecadm_convo", "0", "丙", values());
        kd.bos.entity.datamodel.ListSelectedRowCollection picked = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        picked.add(new kd.bos.entity.datamodel.ListSelectedRow(third.getPkValue()));
        Driver.closeDialog(picker, picked);
        System.out.println("ROWS " + multi.getModel().getEntryRowCount("convo_entity"));
        System.out.println("AFTER " + Driver.lastShown(multi) + " " + multi.isClosed());
        Driver.selectEntryRows(multi, "convo_entity", 0, 1, 2);
        Driver.itemClick(multi, "toolbar_operation", "btn_del");
        System.out.println("DEL " + Driver.messages(multi));
        Driver.setValue(multi, "convoaddr", "礼堂");
        System.out.println("MODEL " + multi.getModel().getValue("convoaddr") + " " + multi.getModel().getDataEntity().get("convoaddr"));
        Driver.operate(multi, "btn_save");
        System.out.println("MSG " + Driver.messages(list) + Driver.messages(multi));
        System.out.println("STORE " + Store.load("soecadm_convo", first.getPkValue()).get("convoaddr"));
    }
}
