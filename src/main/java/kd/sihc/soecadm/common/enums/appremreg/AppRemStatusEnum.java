package kd.sihc.soecadm.common.enums.appremreg;

/**
 * Status of an appointment and removal registration (appremstatus).
 */
public enum AppRemStatusEnum {
    APPREM_SAVE("A"),
    APPREM_ONGOING("B"),
    APPREM_DONE("C"),
    APPREM_STOP("D");

    private final String key;

    AppRemStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
