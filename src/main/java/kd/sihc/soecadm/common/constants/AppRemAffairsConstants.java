package kd.sihc.soecadm.common.constants;

/**
 * Constants of the appointment and removal affairs.
 */
public interface AppRemAffairsConstants {
    /** Position type id of a full-time post. */
    Long POSTYPE_FULLTIME_ID = 1010L;

    /** Position type id of a part-time post. */
    Long POSTYPE_PARTTIME_ID = 1020L;
}
