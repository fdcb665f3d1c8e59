/*
 * Links each investigation method field key to the appointment activity whose number equals that
 * key. getInvMethodActivityMap loads all matching activities in one query and orders them by
 * INV_METHOD_KEYS. getInvActivityList returns only their ids, in that same order.
 */
package kd.sihc.soecadm.common.enums.inv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考察方式与任免活动的对应：任免活动（soecadm_activity）的编码即考察方式的字段标识
 */
public class InvMethodActivityConfig {
    /**
     * 考察方式字段，依展示顺序
     */
    public static final List<String> INV_METHOD_KEYS = Arrays.asList("verify", "solopinion", "invconver", "demappr",
        "arcver", "comver", "repver", "solver");

    private InvMethodActivityConfig() {
    }

    /**
     * 任免活动与考察方式字段，依展示顺序
     */
    public static Map<Long, String> getInvMethodActivityMap() {
        // A single query fetches every activity whose number is one of the keys, so the loops
        // below run in memory.
        DynamicObject[] activities = new HRBaseServiceHelper("soecadm_activity").queryOriginalArray("id,number",
            new QFilter[] {new QFilter("number", "in", INV_METHOD_KEYS)});
        Map<Long, String> map = new LinkedHashMap<>(INV_METHOD_KEYS.size());
        // The outer loop walks the key list rather than the query result, so the LinkedHashMap
        // keeps display order. A key with no matching activity is simply absent from the map.
        for (String key : INV_METHOD_KEYS) {
            for (DynamicObject activity : activities) {
                if (key.equals(activity.getString("number"))) {
                    map.put(activity.getLong("id"), key);
                }
            }
        }
        return map;
    }

    /**
     * 考察方式对应的任免活动
     */
    public static List<Long> getInvActivityList() {
        return new ArrayList<>(getInvMethodActivityMap().keySet());
    }
}
