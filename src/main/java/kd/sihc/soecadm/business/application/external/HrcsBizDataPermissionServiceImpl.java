/*
 * Builds query filters from the current user's data rules: one returns the bill's rule as it is,
 * one turns the rule on bos_org into an id list, one turns the bill's rule into the admin orgs its
 * visible rows use.
 */
package kd.sihc.soecadm.business.application.external;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 数据权限取自用户在单据上和组织（bos_org）上的数据规则
 */
public class HrcsBizDataPermissionServiceImpl implements HrcsBizDataPermissionService {

    @Override
    public QFilter getUserAdminOrgF7Filter(String entityNumber, String authOrgProp, String authEntryOrgProp) {
        return PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), entityNumber);
    }

    @Override
    public QFilter getUserOrgFilter(String orgProp) {
        QFilter orgRule = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), "bos_org");
        // No rule means the user is not limited, so no filter is returned.
        if (orgRule == null) {
            return null;
        }
        // The rule runs against bos_org, and the ids of the matching orgs become an in filter on
        // orgProp.
        DynamicObject[] orgs = new HRBaseServiceHelper("bos_org").query("id", new QFilter[]{orgRule});
        List<Long> orgIds = Arrays.stream(orgs).map(org -> org.getLong("id")).collect(Collectors.toList());
        return new QFilter(orgProp, "in", orgIds);
    }

    @Override
    public QFilter getUserAdminOrgsF74View(String entityNumber, String adminOrgProp) {
        QFilter rule = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), entityNumber);
        if (rule == null) {
            // With no rule, 1 = 1 lets every row pass, where the other two methods return null
            // instead.
            return new QFilter("1", "=", 1);
        }
        DynamicObject[] rows = new HRBaseServiceHelper(entityNumber).query(adminOrgProp, new QFilter[]{rule});
        // The rows the rule lets through give the distinct ids of their admin org field; rows with
        // orgs 5, 5 and 9 give in (5, 9).
        List<Long> orgIds = Arrays.stream(rows).map(row -> row.getLong(adminOrgProp + "_id")).distinct()
            .collect(Collectors.toList());
        return new QFilter(adminOrgProp, "in", orgIds);
    }
}
