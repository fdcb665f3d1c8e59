package kd.sihc.soecadm.common.constants;

/**
 * Constants of the batch appointment and removal registration (soecadm_batchapprem).
 */
public interface BatchAppRemConstants {
    String BATCHAPPREM = "soecadm_batchapprem";

    String APPREMENTRY = "apprementry";
}
