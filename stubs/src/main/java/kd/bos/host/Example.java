// Stand-in host: the README's example. Seeds a little data, opens forms of this module with their plug-ins, acts and prints what they show.
package kd.bos.host;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        Driver.reset();
        DynamicObject preset = Driver.seed("soecadm_motcandselmet", Collections.singletonMap("issyspreset", true));
        FormView meeting = Driver.openBill("soecadm_motcandselmet", preset.getPkValue());
        System.out.println("A preset candidate selection meeting opens as: " + meeting.getStatus());

        FormView subCheck = Driver.open("soecadm_subcheck");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("soecadm_arcver");
        FormView dialog = Forms.open(p, subCheck);
        Calendar day = Calendar.getInstance();
        Date verDate = day.getTime();
        day.add(Calendar.DATE, 3);
        Driver.setValue(dialog, "verdate", verDate);
        Driver.setValue(dialog, "solidate", day.getTime());
        System.out.println("Archive verification, solicited after the verification date: "
            + Driver.lastMessage(dialog) + " (solidate now " + dialog.getModel().getValue("solidate") + ")");
        day.add(Calendar.DATE, -6);
        Driver.setValue(dialog, "solidate", day.getTime());
        Driver.operate(dialog, "save");
        System.out.println("Solicited before it, then saved: " + Driver.lastMessage(dialog) + ", returned "
            + dialog.getReturnData() + " to the sub-check");
    }
}
