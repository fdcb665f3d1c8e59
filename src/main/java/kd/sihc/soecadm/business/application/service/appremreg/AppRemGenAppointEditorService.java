/*
 * Builds one form Person per registration for the appointment and removal form. It copies the bill
 * id, name, proposed posts and resume, and composes the current-post text from the current entry
 * rows in currentPosts.
 */
package kd.sihc.soecadm.business.application.service.appremreg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;

/**
 * Makes the persons of the appointment and removal form (任免审批表) from registrations.
 */
public class AppRemGenAppointEditorService {
    /**
     * One person per registration: name, current posts (from the current entry), proposed
     * appointment and removal (the bill's position names).
     */
    public List<Person> genPersonList(DynamicObject[] appRemRegs) {
        List<Person> persons = new ArrayList<>(appRemRegs.length);
        for (DynamicObject appRemReg : appRemRegs) {
            Person person = new Person();
            person.setBillId(appRemReg.getLong("id"));
            DynamicObject appRemPer = appRemReg.getDynamicObject("appremper");
            // Persons outside the system have no appremper, so the typed-in outpername is used
            // instead.
            person.setXingMing(appRemPer == null ? appRemReg.getString("outpername") : appRemPer.getString("name"));
            person.setXianRenZhiWu(currentPosts(appRemReg));
            person.setNiRenZhiWu(appRemReg.getString("apositionname"));
            person.setNiMianZhiWu(appRemReg.getString("rpositionname"));
            // An empty or missing resume becomes an empty string rather than null.
            person.setJianLi(StringUtils.isEmpty(appRemReg.getString("resume")) ? "" : appRemReg.getString("resume"));
            persons.add(person);
        }
        return persons;
    }

    private static String currentPosts(DynamicObject appRemReg) {
        List<String> names = new ArrayList<>(4);
        for (DynamicObject row : appRemReg.getDynamicObjectCollection("ientryentity")) {
            DynamicObject post = row.getDynamicObject("iposition");
            // Each row takes its post from position, then standard position, then job, whichever
            // is set first; a row with none of them is skipped.
            post = post == null ? row.getDynamicObject("istposition") : post;
            post = post == null ? row.getDynamicObject("ijob") : post;
            DynamicObject org = row.getDynamicObject("iorg");
            if (post != null) {
                // The organisation name is prefixed without a separator, so org A and post B give
                // AB.
                names.add((org == null ? "" : org.getString("name")) + post.getString("name"));
            }
        }
        // No matching rows give an empty string.
        return String.join("、", names);
    }
}
