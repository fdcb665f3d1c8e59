package kd.sihc.soecadm.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the appointment and removal records (soecadm_apprem).
 */
public class AppremQureyService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soecadm_apprem");

    /** The records a dispatch works on: person, post type, main post and appointment type of each. */
    public DynamicObject[] getAppremInfo4Disp(List<Long> appremIds) {
        return HELPER.query("id, appremper, postype, ismainpost, appointtype", new QFilter[]{
            new QFilter("id", "in", appremIds)});
    }
}
