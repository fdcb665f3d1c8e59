package kd.sihc.soecadm.business.application.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * The current user's data rules and the admin organization tree.
 */
public class AuthorityExternalService {
    /**
     * The current user's data rule on an entity for a permission item; null when the user's data
     * is not limited.
     */
    public static QFilter getDataRule(String entityNum, String permItemId, Map<String, Object> param) {
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule",
            new Object[]{RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), entityNum, permItemId, param});
    }

    /**
     * Every organization under the given organizations (by boid), themselves included, as maps of
     * orgId and parentId.
     */
    public static List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgBoIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghr");
        List<Map<String, Object>> result = new ArrayList<>(16);
        List<Long> level = new ArrayList<>(orgBoIds);
        List<Long> seen = new ArrayList<>(16);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>(16);
            for (DynamicObject org : helper.query("", new QFilter[]{new QFilter("boid", "in", level)})) {
                long boId = org.getLong("boid");
                if (seen.contains(boId)) {
                    continue;
                }
                seen.add(boId);
                Map<String, Object> map = new HashMap<>(4);
                map.put("orgId", org.getLong("id"));
                map.put("parentId", org.getLong("parentorg.id"));
                result.add(map);
                for (DynamicObject child : helper.query("", new QFilter[]{new QFilter("parentorg.boid", "=", boId)})) {
                    next.add(child.getLong("boid"));
                }
            }
            level = next;
        }
        return result;
    }
}
