/*
 * Looks up the activity record by id and returns the bill form stored on it.
 */
package kd.sdk.sihc.soecadm.extpoint.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soecadm.extpoint.IActivityBillIdentifyingService;

/**
 * The default extension: the bill form configured on the activity (soecadm_activity.billform).
 */
public class ActivityBillIdentifyingServiceImpl implements IActivityBillIdentifyingService {
    @Override
    public String getCodeById(Long activityId) {
        // Only billform is read; when no activity has this id the result is null, meaning this
        // extension does not know it.
        DynamicObject activity = new HRBaseServiceHelper("soecadm_activity").queryOne("billform", activityId);
        return activity == null ? null : activity.getString("billform");
    }
}
