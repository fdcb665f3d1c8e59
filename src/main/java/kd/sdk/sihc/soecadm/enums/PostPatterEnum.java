package kd.sdk.sihc.soecadm.enums;

/**
 * Post patterns of a position relation (apositiontype): standard position, position, job.
 */
public enum PostPatterEnum {
    STDPOSITION("0"),
    POSITION("1"),
    JOB("2");

    private final String number;

    PostPatterEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
