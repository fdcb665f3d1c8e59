/*
 * Finds the registrations behind sub-checks that ended in END status. One shared instance serves
 * all callers through getInstance.
 */
package kd.sihc.soecadm.business.application.service.subcheck;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckStatusEnum;

/**
 * 凡提必核应用服务
 */
public class SubCheckApplicationService {
    private static final SubCheckApplicationService INSTANCE = new SubCheckApplicationService();

    public static SubCheckApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 因任免登记终止而终止的凡提必核，对应的任免登记
     *
     * @param subCheckIds 凡提必核主键
     * @return 任免登记主键
     */
    public Set<Long> getTerminatedAppRemRegIds(List<Long> subCheckIds) {
        // The linked set drops repeats when several ended sub-checks point at one registration,
        // and it keeps the order the query returned.
        Set<Long> appRemRegIds = new LinkedHashSet<>();
        // Only sub-checks in the given list that are also in END status count, so if none has
        // ended the result is an empty set.
        DynamicObject[] subChecks = new HRBaseServiceHelper("soecadm_subcheck").queryOriginalArray("appremregid",
            new QFilter[] {new QFilter("id", "in", subCheckIds),
                new QFilter("activitystatus", "=", SubCheckStatusEnum.END.getValue())});
        for (DynamicObject subCheck : subChecks) {
            appRemRegIds.add(subCheck.getLong("appremregid"));
        }
        return appRemRegIds;
    }
}
