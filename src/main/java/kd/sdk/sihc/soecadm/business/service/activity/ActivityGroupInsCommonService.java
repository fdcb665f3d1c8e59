package kd.sdk.sihc.soecadm.business.service.activity;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.Map;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The activity group instance (soecadm_activitygroupins) of a bill: the run of its activity scheme.
 */
public class ActivityGroupInsCommonService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soecadm_activitygroupins");

    /** The instance of a bill, or null. */
    public DynamicObject queryActivityGroupInsById(long billId) {
        return HELPER.queryOne("", new QFilter[]{new QFilter("billid", "=", billId)});
    }

    /**
     * Starts the scheme's instance for a bill, from the activity it came from (may be null): a row for each
     * activity of the scheme, chosen and not yet reached.
     */
    public void generateActivityGroupIns(long billId, long schemeId, DynamicObject bill, Long souActivityId) {
        DynamicObject instance = HELPER.generateEmptyDynamicObject();
        instance.set("billid", billId);
        instance.set("billno", bill.getString("billno"));
        instance.set("scheme", schemeId);
        instance.set("souactivity", souActivityId == null ? 0L : souActivityId);
        DynamicObject scheme = new HRBaseServiceHelper("soecadm_activityscheme").loadSingle(schemeId);
        for (DynamicObject schemeRow : scheme.getDynamicObjectCollection("actschemeentry")) {
            DynamicObject row = instance.getDynamicObjectCollection("entryentity").addNew();
            row.set("activity", schemeRow.get("activity"));
            row.set("name", schemeRow.getString("activity.name"));
            row.set("activitytype", schemeRow.get("activitytype"));
            row.set("status", "1");
            row.set("runstatus", "0");
        }
        HELPER.saveOne(instance);
    }

    public void deleteActivityGroupInsById(Long billId) {
        HELPER.deleteByFilter(new QFilter[]{new QFilter("billid", "=", billId)});
    }

    /**
     * Writes the flow editor's choices to the bill's instance: each node map (activity, activitytype,
     * status, name) updates the row of its activity, or adds one.
     */
    public void updateActivityGroupIns(Long billId, List<Map<String, Object>> nodes) {
        DynamicObject instance = HELPER.loadDynamicObject(new QFilter[]{new QFilter("billid", "=", billId)});
        if (instance == null) {
            return;
        }
        DynamicObjectCollection rows = instance.getDynamicObjectCollection("entryentity");
        for (Map<String, Object> node : nodes) {
            String activityId = String.valueOf(node.get("activity"));
            DynamicObject row = rows.stream().filter(r -> activityId.equals(String.valueOf(r.getLong("activity_id"))))
                .findFirst().orElse(null);
            if (row == null) {
                row = rows.addNew();
                row.set("activity", Long.valueOf(activityId));
                row.set("runstatus", "0");
            }
            row.set("activitytype", node.get("activitytype"));
            row.set("status", node.get("status"));
            row.set("name", node.get("name"));
        }
        HELPER.updateOne(instance);
    }
}
