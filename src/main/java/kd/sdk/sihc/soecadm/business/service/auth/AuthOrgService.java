/*
 * Walks three entries of a registration bill and gathers the org ids their rows point to into one
 * ordered set.
 */
package kd.sdk.sihc.soecadm.business.service.auth;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The organizations that authorize a registration: those of its current, removal and appointment
 * positions.
 */
public class AuthOrgService {
    public Set<Long> getAppRemRegAuthOrgs(DynamicObject appRemReg) {
        Set<Long> orgIds = new LinkedHashSet<>(8);
        // Each pair is an entry name and its org field; the LinkedHashSet keeps current orgs
        // first, then removal, then appointment.
        String[][] entries = {{"ientryentity", "iorg"}, {"rentryentity", "rorg"}, {"aentryentity", "aorg"}};
        for (String[] entry : entries) {
            for (DynamicObject row : appRemReg.getDynamicObjectCollection(entry[0])) {
                DynamicObject org = row.getDynamicObject(entry[1]);
                // Rows without an org are skipped, and an org found in two entries stays at its
                // first place.
                if (org != null) {
                    orgIds.add(org.getLong("id"));
                }
            }
        }
        return orgIds;
    }
}
