package kd.sihc.soecadm.business.domain.appremreg.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The admin organizations the current user may pick.
 */
public class AuthorityDomainService {
    /**
     * A filter on the given field keeping the admin organizations of the current user's data rule
     * on haos_adminorghr; without a rule every organization passes.
     */
    public static QFilter getAdminOrgFilter(String field) {
        QFilter rule = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), "haos_adminorghr");
        if (rule == null) {
            return new QFilter(field, "!=", 0L);
        }
        DynamicObject[] orgs = new HRBaseServiceHelper("haos_adminorghr").query("id", new QFilter[]{rule});
        List<Long> orgIds = Arrays.stream(orgs).map(org -> org.getLong("id")).collect(Collectors.toList());
        return new QFilter(field, "in", orgIds);
    }

    /** Jobs are picked from the enabled ones only. */
    public static void setOrgDesignRange(BeforeF7SelectEvent event) {
        event.addCustomQFilter(new QFilter("enable", "=", "1"));
    }

    /**
     * The admin organizations a user may act on for a permission item: those of his data rule on haos_adminorghr,
     * every organization without a rule.
     */
    public static List<Long> getUserAdminOrg(long userId, String appId, String entityNum, String permItemId) {
        QFilter rule = PermissionServiceHelper.getDataRule(userId, "haos_adminorghr");
        DynamicObject[] orgs = new HRBaseServiceHelper("haos_adminorghr").query("id", new QFilter[]{rule});
        return Arrays.stream(orgs).map(org -> org.getLong("id")).collect(Collectors.toList());
    }
}
