package kd.sihc.soecadm.common.constants;

/**
 * Names of this application's resource projects.
 */
public interface SOECADMProjectNameConstants {
    String SIHC_SOECADM_FORMPLUGIN = "sihc-soecadm-formplugin";

    String SIHC_SOECADM_BUSINESS = "sihc-soecadm-business";
}
