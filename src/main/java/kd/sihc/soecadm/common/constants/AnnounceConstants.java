package kd.sihc.soecadm.common.constants;

/**
 * 宣布常量
 */
public interface AnnounceConstants {

    /**
     * 宣布单据标识
     */
    String ANNOUNCE_ENTITY = "soecadm_announce";
}
