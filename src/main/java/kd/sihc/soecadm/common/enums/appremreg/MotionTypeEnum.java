package kd.sihc.soecadm.common.enums.appremreg;

/**
 * What a motion card is for: the motiontypemode of a position card.
 */
public enum MotionTypeEnum {
    MOTION_TYPE_STPOSITION("0"),
    MOTION_TYPE_POSITION("1"),
    MOTION_TYPE_JOB("2"),
    MOTION_TYPE_CADRECATEGORY("3");

    private final String key;

    MotionTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
