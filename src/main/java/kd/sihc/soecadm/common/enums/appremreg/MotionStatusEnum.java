package kd.sihc.soecadm.common.enums.appremreg;

/**
 * The motionstatus of a motion: saved, in progress, done.
 */
public enum MotionStatusEnum {
    MOTION_SAVE("A"),
    MOTION_DOING("B"),
    MOTION_DONE("C");

    private final String key;

    MotionStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
