/*
 * Turns the activity flow instance of an activity bill's registration into flags for each
 * activity. Both public methods first call nodeRows, which loads the instance by appremregid and
 * indexes its entry rows by activity_id. getActivityGroupIns keeps only activities found in the
 * flow. queryRuntimeActivityNodeSuperOne returns an entry for every requested activity.
 */
package kd.sihc.soecadm.business.application.service.activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 按任免登记的活动流程实例（soecadm_activitygroupins）判断活动的选用与展示
 */
public class ActivityPlugRemoveService {
    private static final HRBaseServiceHelper GROUP_INS_HELPER = new HRBaseServiceHelper("soecadm_activitygroupins");

    /**
     * 活动单据所属任免登记的流程实例中，各活动的行
     */
    private Map<Long, DynamicObject> nodeRows(DynamicObject bizActivity) {
        Map<Long, DynamicObject> rows = new HashMap<>(16);
        DynamicObject instance = GROUP_INS_HELPER.loadDynamicObject(
            new QFilter("billid", "=", bizActivity.getLong("appremregid")));
        // With no instance the map stays empty; when two rows share an activity_id, the later row
        // replaces the earlier one.
        if (instance != null) {
            for (DynamicObject row : instance.getDynamicObjectCollection("entryentity")) {
                rows.put(row.getLong("activity_id"), row);
            }
        }
        return rows;
    }

    /**
     * 活动单据的各活动节点配置，以活动单据主键、活动主键为键；流程中没有的活动不在其中
     */
    public Map<Long, Map<Long, ActivityNodeConf>> getActivityGroupIns(List<DynamicObject> bizActivities,
        List<Long> activityIds) {
        Map<Long, Map<Long, ActivityNodeConf>> result = new HashMap<>(bizActivities.size());
        for (DynamicObject bizActivity : bizActivities) {
            Map<Long, DynamicObject> rows = nodeRows(bizActivity);
            Map<Long, ActivityNodeConf> confs = new HashMap<>(activityIds.size());
            for (Long activityId : activityIds) {
                DynamicObject row = rows.get(activityId);
                if (row != null) {
                    // Status "1" means chosen, any runstatus except "2" counts as running, and
                    // activitytype "1" means mandatory. For example, status "1", runstatus "2" and
                    // activitytype "0" give (true, false, false).
                    confs.put(activityId, new ActivityNodeConf("1".equals(row.getString("status")),
                        !"2".equals(row.getString("runstatus")), "1".equals(row.getString("activitytype"))));
                }
            }
            // The outer key is the bill's own id, so each bill gets its own entry and its own
            // reload of the instance.
            result.put(bizActivity.getLong("id"), confs);
        }
        return result;
    }

    /**
     * 活动单据的各活动运行时配置，每个活动都有
     */
    public Map<Long, RuntimeActivityConf> queryRuntimeActivityNodeSuperOne(DynamicObject bizActivity,
        List<Long> activityIds) {
        Map<Long, DynamicObject> rows = bizActivity == null ? new HashMap<>() : nodeRows(bizActivity);
        Map<Long, RuntimeActivityConf> result = new HashMap<>(activityIds.size());
        for (Long activityId : activityIds) {
            DynamicObject row = rows.get(activityId);
            // A missing row, which includes every row when the bill is null, gives (false, false,
            // false). The middle flag is simply whether the flow has the activity.
            result.put(activityId, new RuntimeActivityConf(row != null && "1".equals(row.getString("status")),
                row != null, row != null && "1".equals(row.getString("activitytype"))));
        }
        return result;
    }
}
