package kd.sihc.soecadm.common.enums.appremreg;

/**
 * The values of the registration's combo fields by code: appointment type (1 appoint, 2 remove),
 * method (10 by cadre category, 11 by position), post pattern (20 standard position, 21 position,
 * 22 job) and main post (30 no, 31 yes).
 */
public enum AppRemTypeEnum {
    APPOINT("1", "1"),
    REMOVE("2", "2"),
    METHOD_CADRE_CATEGORY("10", "0"),
    METHOD_POSITION("11", "1"),
    PATTERN_STD_POSITION("20", "0"),
    PATTERN_POSITION("21", "1"),
    PATTERN_JOB("22", "2"),
    MAIN_POST_NO("30", "0"),
    MAIN_POST_YES("31", "1");

    private final String code;

    private final String value;

    AppRemTypeEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    /** The field value of a code; null for an unknown code. */
    public static String getEnum(String code) {
        for (AppRemTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e.value;
            }
        }
        return null;
    }
}
