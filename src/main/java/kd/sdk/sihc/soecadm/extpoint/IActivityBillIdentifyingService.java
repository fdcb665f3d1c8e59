package kd.sdk.sihc.soecadm.extpoint;

/**
 * Extension point: the bill form that records an activity the application does not know.
 */
public interface IActivityBillIdentifyingService {
    /** The bill form id of an activity id; null when this extension does not know it. */
    String getCodeById(Long activityId);
}
