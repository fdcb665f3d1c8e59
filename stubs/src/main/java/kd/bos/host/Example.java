// Stand-in host: the README's example. Seeds a little data, opens a form of this module with its plug-ins, acts and prints what it shows.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Example {
    private Example() {
    }

    private static DynamicObject subCheck(long appRemRegId, String name, String status) {
        Map<String, Object> values = new HashMap<>();
        values.put("appremregid", appRemRegId);
        values.put("fullname", name);
        values.put("activitystatus", status);
        Driver.seed("soecadm_solicitsup", values);
        return Driver.seed("soecadm_subcheck", values);
    }

    public static void main(String[] args) {
        Driver.reset();
        DynamicObject waiting = subCheck(1L, "张三", "0");
        DynamicObject done = subCheck(2L, "李四", "1");

        ListView list = Driver.openList("soecadm_subcheck_list");
        System.out.println("The sub-check list shows " + list.getRows().size() + " persons.");

        Driver.select(list, done.getPkValue());
        Driver.operate(list, "dosolver");
        System.out.println("Solicit opinions on 李四, already checked: " + Driver.lastMessage(list));

        Driver.select(list, waiting.getPkValue(), done.getPkValue());
        Driver.operate(list, "dosolver");
        FormView several = Driver.lastShown(list);
        System.out.println("Solicit opinions on both: the form " + several.getEntityId() + " opens with "
            + several.getModel().getEntryRowCount("entryentity") + " row (" + several.getModel().getValue("name", 0)
            + ") and says " + Driver.lastMessage(several));
    }
}
