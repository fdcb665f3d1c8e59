/*
 * Maps each check area's key to the entity that holds its check bills, and uses the map to find
 * and update a registration's bill in an area. querySubCheck4ActivityByAppRemRegId resolves the
 * entity and loads the bill; updateSubCheck4Activity builds on it and writes the check details
 * only while the bill is still WAIT.
 */
package kd.sihc.soecadm.business.application.service.subcheck.form;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckStatusEnum;

/**
 * 凡提必核各核查领域的公共信息
 */
public class SubCheckCommonApplicationService {
    /**
     * 领域标识与核查单据，附件随之带到考察记录的“领域标识 + attachment”附件面板
     */
    public static final Map<String, String> IMMUTABLE_MAP;

    static {
        // Filled in the enum's declared order, which the map keeps; an area key used twice keeps
        // the later entity.
        Map<String, String> map = new LinkedHashMap<>(8);
        for (SubCheckAreaEnum area : SubCheckAreaEnum.values()) {
            map.put(area.getAreaKey(), area.getEntityName());
        }
        IMMUTABLE_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * 任免登记在该核查领域的核查单据，没有时为 null
     *
     * @param checkType 领域标识
     * @param appRemRegId 任免登记
     */
    public DynamicObject querySubCheck4ActivityByAppRemRegId(String checkType, Long appRemRegId) {
        // An unknown area key returns null without querying.
        if (!IMMUTABLE_MAP.containsKey(checkType)) {
            return null;
        }
        return new HRBaseServiceHelper(IMMUTABLE_MAP.get(checkType))
            .loadDynamicObject(new QFilter("appremregid", "=", appRemRegId));
    }

    /**
     * 将考察纪实上的核查信息写回核查单据；完成时核查单据同时改为已核查
     *
     * @return 写入的核查单据主键，没有核查单据或其已不是待处理时为 0
     */
    public Long updateSubCheck4Activity(String checkType, Object verdate, Object verifier, Object conobs,
        Object versitexplan, Long appRemRegId, boolean finish) {
        DynamicObject activity = querySubCheck4ActivityByAppRemRegId(checkType, appRemRegId);
        // Returns 0 for an unknown area, a missing bill, or a bill that is no longer WAIT (for
        // example one already DONE), so callers can tell nothing was written.
        if (activity == null || !SubCheckStatusEnum.WAIT.getValue().equals(activity.getString("activitystatus"))) {
            return 0L;
        }
        activity.set("verdate", verdate);
        activity.set("verifier", verifier);
        activity.set("conobs", conobs);
        activity.set("versitexplan", versitexplan);
        // Without finish the details are saved but the bill stays WAIT, so it can be written again
        // later.
        if (finish) {
            activity.set("activitystatus", SubCheckStatusEnum.DONE.getValue());
        }
        new HRBaseServiceHelper(IMMUTABLE_MAP.get(checkType)).updateOne(activity);
        return activity.getLong("id");
    }
}
