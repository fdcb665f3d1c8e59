// Stand-in for the product-layer class kd.sihc.soebs.business.queryservice.TempManageQueryService: which templates (soebs_tempmanage) the current user may use.
package kd.sihc.soebs.business.queryservice;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TempManageQueryService {
    /**
     * Templates of the admin organizations of the user's data rule on haos_adminorghr, and templates without one;
     * every template when the user's data is not limited.
     */
    public QFilter queryTplByAppAdminOrg() {
        QFilter rule = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), "haos_adminorghr");
        if (rule == null) {
            return new QFilter("1", "=", 1);
        }
        List<Long> orgIds = java.util.Arrays.stream(new HRBaseServiceHelper("haos_adminorghr").query("id",
            new QFilter[] {rule})).map(o -> o.getLong("id")).collect(Collectors.toList());
        return new QFilter("adminorg", "in", orgIds).or(new QFilter("adminorg", "=", 0L));
    }
}
