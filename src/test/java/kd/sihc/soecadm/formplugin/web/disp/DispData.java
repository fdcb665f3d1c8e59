package kd.sihc.soecadm.formplugin.web.disp;

import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** A dispatch batch made as a user makes it. */
public final class DispData {
    private DispData() {
    }

    /** Drafts a batch of the waiting persons from their list and saves it, which puts them under it; the saved bill. */
    public static FormView saveBatch(Object... waitDisps) {
        ListView list = Driver.openList("soecadm_waitdisp");
        Driver.select(list, waitDisps);
        Driver.operate(list, "applydispbatch");
        FormView bill = Driver.lastShown(list);
        Driver.operate(bill, "save");
        return bill;
    }
}
