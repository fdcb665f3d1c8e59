package kd.sihc.soecadm.formplugin.web.publication;

import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** A publication batch entered as a user enters it. */
public final class PubData {
    private PubData() {
    }

    /** The input page of a batch of the persons, opened from their list; entering it puts them under the batch. */
    public static FormView inputPage(Object... pubPers) {
        ListView people = Driver.openList("soecadm_pubper");
        Driver.select(people, pubPers);
        Driver.operate(people, "tbl_inppub");
        return Driver.lastShown(people);
    }
}
