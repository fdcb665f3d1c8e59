// Stand-in for the platform class kd.bos.servicehelper.org.OrgUnitServiceHelper: the org tree: the root org is the stored bos_org without a parent.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        for (DynamicObject org : Store.snapshots("bos_org")) {
            if (!org.containsProperty("parent") || org.get("parent") == null) {
                return (Long) org.getPkValue();
            }
        }
        return 0L;
    }
}
