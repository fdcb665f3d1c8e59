package kd.sihc.soecadm.common.constants;

/**
 * Constants of the appointment and removal registration bill (soecadm_appremreg).
 */
public interface AppRemRegConstants {
    /** Position type: full-time. */
    Long INT_ONETHOONE = 1010L;

    /** Position type: part-time. */
    Long INT_ONETHOTWE = 1020L;

    /** The system administrator user id; its saved bills stay visible to everyone. */
    Long CREATOR_ADMIN = 1L;
}
