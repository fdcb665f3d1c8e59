/*
 * Each verification area ties an area key to the check bill that records it, and gives a localized
 * display name loaded through ResManager. The static lookups find the constant by area key or by
 * bill entity name with a linear scan of values(), returning null when nothing matches.
 * getEntityName and getName are built on the key lookup.
 */
package kd.sihc.soecadm.common.constants.subcheck;

import kd.bos.dataentity.resource.ResManager;

/**
 * 凡提必核的核查领域：领域标识、名称与核查单据
 */
public enum SubCheckAreaEnum {
    ARCVER("arcver", "soecadm_reviewfile"),
    COMVER("comver", "soecadm_complaintrep"),
    REPVER("repver", "soecadm_personalrep"),
    SOLVER("solver", "soecadm_solicitsup");

    private final String areaKey;
    private final String entityName;

    SubCheckAreaEnum(String areaKey, String entityName) {
        this.areaKey = areaKey;
        this.entityName = entityName;
    }

    public String getAreaKey() {
        return areaKey;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Any constant without its own case falls to default, so SOLVER, and any constant added later
     * without a case, gets the solicit-opinions name.
     */
    public String getAreaName() {
        switch (this) {
            case ARCVER:
                return ResManager.loadKDString("档案核查", "SubCheckAreaEnum_0", "sihc-soecadm-common");
            case COMVER:
                return ResManager.loadKDString("信访举报核查", "SubCheckAreaEnum_1", "sihc-soecadm-common");
            case REPVER:
                return ResManager.loadKDString("个人有关事项报告核查", "SubCheckAreaEnum_2", "sihc-soecadm-common");
            default:
                return ResManager.loadKDString("征求意见", "SubCheckAreaEnum_3", "sihc-soecadm-common");
        }
    }

    /**
     * 领域标识对应的核查单据，没有时为 null
     */
    public static String getEntityName(String areaKey) {
        SubCheckAreaEnum area = getEnumByAreaKey(areaKey);
        // The instance field is read directly because the static method of the same name takes a
        // key.
        return area == null ? null : area.entityName;
    }

    /**
     * 领域标识对应的名称，没有时为 null
     */
    public static String getName(String areaKey) {
        SubCheckAreaEnum area = getEnumByAreaKey(areaKey);
        return area == null ? null : area.getAreaName();
    }

    public static SubCheckAreaEnum getEnumByAreaKey(String areaKey) {
        for (SubCheckAreaEnum area : values()) {
            // The constant's key is the receiver of equals, so a null argument matches nothing and
            // the result is null instead of an exception.
            if (area.areaKey.equals(areaKey)) {
                return area;
            }
        }
        return null;
    }

    public static SubCheckAreaEnum getEnumByEntityNum(String entityNum) {
        for (SubCheckAreaEnum area : values()) {
            // The same null-tolerant match is done on the bill entity name, for callers that start
            // from a bill rather than an area key.
            if (area.entityName.equals(entityNum)) {
                return area;
            }
        }
        return null;
    }
}
