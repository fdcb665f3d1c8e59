package kd.sihc.soecadm.common.constants.motionpre;

/**
 * Constants of the motion pre-form (soecadm_motionpre).
 */
public interface MotionPreConstants {
}
