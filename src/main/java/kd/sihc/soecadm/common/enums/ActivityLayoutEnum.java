/*
 * Maps each section layout page used in appointment records to the activity bill it displays.
 */
package kd.sihc.soecadm.common.enums;

/**
 * 任免记录中展示活动单据所用的版块页面，与其对应的活动单据
 */
public enum ActivityLayoutEnum {
    REVIEWFILE("soecadm_reviewfile_layout", "soecadm_reviewfile"),
    COMPLAINTREP("soecadm_complaintrep_layout", "soecadm_complaintrep"),
    PERSONALREP("soecadm_personalrep_layout", "soecadm_personalrep"),
    SOLICITSUP("soecadm_solicitsup_layout", "soecadm_solicitsup");

    private final String layoutKey;
    private final String activityKey;

    ActivityLayoutEnum(String layoutKey, String activityKey) {
        this.layoutKey = layoutKey;
        this.activityKey = activityKey;
    }

    /**
     * 版块页面对应的活动单据；不是版块页面时原样返回
     */
    public static String getActivityKey(String layoutKey) {
        // A linear scan over the layout keys. An unmatched key, including null, is returned
        // unchanged, so an activity key passed in comes back as itself.
        for (ActivityLayoutEnum layout : values()) {
            if (layout.layoutKey.equals(layoutKey)) {
                return layout.activityKey;
            }
        }
        return layoutKey;
    }
}
