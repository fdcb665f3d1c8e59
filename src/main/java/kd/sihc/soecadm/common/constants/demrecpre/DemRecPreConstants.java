package kd.sihc.soecadm.common.constants.demrecpre;

/**
 * Constants of the recommendation pre-form (soecadm_demrecpre).
 */
public interface DemRecPreConstants {
}
