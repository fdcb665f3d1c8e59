package kd.sihc.soecadm.common.constants.publication;

/**
 * Constants of the publication batch (soecadm_pubbat) and its people (soecadm_pubper).
 */
public interface PubBatConstants {
    String PUBBAT = "soecadm_pubbat";

    String PUBPER = "soecadm_pubper";

    String PER_ENTITY = "per_entity";

    /** Batch states: entered, published (pushed), to confirm, completed. */
    String PUBSTATUS_ENTERED = "0";

    String PUBSTATUS_PUBLISHED = "1";

    String PUBSTATUS_CONFIRM = "2";

    String PUBSTATUS_COMPLETED = "3";
}
