/*
 * Checks whether a set of registrations removes every full-time position an employee holds now. It
 * collects the removed relation ids from the registrations' rentryentity rows, then walks the
 * employee's valid relations from AppRemHRPIService.
 */
package kd.sihc.soecadm.business.domain.repository.appremaffair;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.common.constants.AppRemAffairsConstants;

/**
 * Reads across a person's appointment and removal affairs.
 */
public class AppRemAffairRepository {
    /**
     * Whether every full-time position the employee holds is removed by one of the given
     * registrations.
     */
    public static boolean allFullTimeExemptCollFinish(Long employeeId, DynamicObject[] appRemRegs) {
        // Ids of the position relations that rows with isremjob "1" remove.
        Set<Long> removedRelIds = new HashSet<>(16);
        for (DynamicObject appRemReg : appRemRegs) {
            for (DynamicObject row : appRemReg.getDynamicObjectCollection("rentryentity")) {
                if ("1".equals(row.getString("isremjob"))) {
                    removedRelIds.add(row.getLong("rempposorgrelid"));
                }
            }
        }
        for (DynamicObject rel : AppRemHRPIService.getValidBusinessStatusEmpOrgRel(employeeId)) {
            // Any full-time relation missing from the removed set ends the check with false.
            if (AppRemAffairsConstants.POSTYPE_FULLTIME_ID.equals(rel.getLong("postype.id"))
                && !removedRelIds.contains(rel.getLong("id"))) {
                return false;
            }
        }
        // Also true when the employee holds no full-time relation, or no relation at all.
        return true;
    }
}
