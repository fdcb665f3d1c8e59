package kd.sihc.soecadm.common.enums.activity;

/**
 * The activities of the appointment flow: the activity id and the bill (form) that records it.
 */
public enum ActivityBillIdentifyingEnum {
    SOECADM_DEMEVALPER(1010L, "soecadm_demevalper"),
    SOECADM_DISCDECI(1020L, "soecadm_discdeci"),
    SOECADM_PUBPER(1030L, "soecadm_pubper"),
    SOECADM_WAITDISP(1040L, "soecadm_waitdisp");

    private final Long id;

    private final String code;

    ActivityBillIdentifyingEnum(Long id, String code) {
        this.id = id;
        this.code = code;
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /** The activity id of a bill form id; null when no activity records on that form. */
    public static Long getIdByCode(String code) {
        for (ActivityBillIdentifyingEnum e : values()) {
            if (e.code.equals(code)) {
                return e.id;
            }
        }
        return null;
    }

    /** The bill form id of an activity id; null when unknown. */
    public static String getCodeById(Long id) {
        for (ActivityBillIdentifyingEnum e : values()) {
            if (e.id.equals(id)) {
                return e.code;
            }
        }
        return null;
    }
}
