// Stand-in for the product-layer enum kd.sihc.soebs.common.enums.maprel.MapNumEnum: the push-down maps between the pre-approval bills and the registration.
package kd.sihc.soebs.common.enums.maprel;

public enum MapNumEnum {
    APP_MOT_DEM_MAP("APP_MOT_DEM_MAP", "soecadm_motionpre", "soecadm_demrecpre"),
    APP_MOT_APPREM_MAP("APP_MOT_APPREM_MAP", "soecadm_motionpre", "soecadm_appremreg"),
    REM_MOT_APPREM_MAP("REM_MOT_APPREM_MAP", "soecadm_motionpre", "soecadm_appremreg"),
    APP_DEM_APPREM_MAP("APP_DEM_APPREM_MAP", "soecadm_demrecpre", "soecadm_appremreg"),
    APPT_MAP("APPT_MAP", "soecadm_appremreg", "soecadm_appremmaprel"),
    REM_MAP("REM_MAP", "soecadm_appremreg", "soecadm_appremmaprel");

    private final String code;
    private final String source;
    private final String target;

    MapNumEnum(String code, String source, String target) {
        this.code = code;
        this.source = source;
        this.target = target;
    }

    public String getCode() {
        return code;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public static MapNumEnum of(String code) {
        for (MapNumEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        throw new IllegalArgumentException("No map " + code);
    }
}
