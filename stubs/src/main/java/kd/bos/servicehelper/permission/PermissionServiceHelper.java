// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper: users' permission items and data rules, kept in memory.
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public final class PermissionServiceHelper {
    private static final Set<String> GRANTS = new HashSet<>();
    private static final Map<String, QFilter> DATA_RULES = new HashMap<>();

    private PermissionServiceHelper() {
    }

    public static synchronized void clear() {
        GRANTS.clear();
        DATA_RULES.clear();
        PERM_ORGS.clear();
    }

    /** Gives a user a permission item on an entity (of any app). */
    public static synchronized void grant(long userId, String entityNum, String permItemId) {
        GRANTS.add(userId + "/" + entityNum + "/" + permItemId);
    }

    public static synchronized boolean checkPermission(Long userId, String appId, String entityNum,
        String permItemId) {
        return GRANTS.contains(userId + "/" + entityNum + "/" + permItemId);
    }

    /** Limits the data a user sees of an entity to what meets the rule. */
    public static synchronized void setDataRule(long userId, String entityNum, QFilter rule) {
        DATA_RULES.put(userId + "/" + entityNum, rule);
    }

    /** A copy of the user's data rule on an entity, or null when the user's data is not limited. */
    public static synchronized QFilter getDataRule(long userId, String entityNum) {
        QFilter rule = DATA_RULES.get(userId + "/" + entityNum);
        return rule == null ? null : rule.copy();
    }

    private static final Map<Long, java.util.List<Long>> PERM_ORGS = new HashMap<>();

    /** Limits a user's org permission to the given orgs; a user never limited holds all orgs. */
    public static synchronized void setPermOrgs(long userId, java.util.List<Long> orgIds) {
        PERM_ORGS.put(userId, new java.util.ArrayList<>(orgIds));
    }

    public static synchronized kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(Long userId, String viewType,
        String appId, String entityNum, String permItemId) {
        java.util.List<Long> orgs = PERM_ORGS.get(userId);
        return new kd.bos.permission.api.HasPermOrgResult(orgs == null, orgs);
    }

    public static kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum,
        String permItemId) {
        return getAllPermOrgs(userId, null, appId, entityNum, permItemId);
    }

    public static kd.bos.permission.api.HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        return getAllPermOrgs(userId, null, null, null, null);
    }
}
