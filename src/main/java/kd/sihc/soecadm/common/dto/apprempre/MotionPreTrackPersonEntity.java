/*
 * Immutable carrier of one tracked person's row: the person, the tracking status, the current
 * activity, the registration and its status, and the person number. All values are set once by the
 * constructor and read through getters.
 */
package kd.sihc.soecadm.common.dto.apprempre;

/**
 * One person followed on the motion track form.
 */
public class MotionPreTrackPersonEntity {
    private final Long appRemPerson;
    private final String trackStatus;
    private final String currentActivity;
    private final Long appremregid;
    private final String appRemStatus;
    private final String appRemPersonNumber;

    public MotionPreTrackPersonEntity(Long appRemPerson, String trackStatus, String currentActivity, Long appremregid,
        String appRemStatus, String appRemPersonNumber) {
        this.appRemPerson = appRemPerson;
        this.trackStatus = trackStatus;
        this.currentActivity = currentActivity;
        this.appremregid = appremregid;
        this.appRemStatus = appRemStatus;
        // A null person number is stored as an empty string, so getAppRemPersonNumber never
        // returns null. The other fields keep null as given.
        this.appRemPersonNumber = appRemPersonNumber == null ? "" : appRemPersonNumber;
    }

    public Long getAppRemPerson() {
        return appRemPerson;
    }

    public String getTrackStatus() {
        return trackStatus;
    }

    public String getCurrentActivity() {
        return currentActivity;
    }

    public Long getAppremregid() {
        return appremregid;
    }

    public String getAppRemStatus() {
        return appRemStatus;
    }

    public String getAppRemPersonNumber() {
        return appRemPersonNumber;
    }
}
