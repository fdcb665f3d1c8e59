package kd.sihc.soecadm.common.constants.hdtc;

/**
 * 扩展字段配置的常量
 */
public interface PropConstants {
    /** 扩展字段定义实体 */
    String ENTITY_EXTPROP = "soecadm_extprop";

    /** 任免协作单的逻辑实体 */
    String LOGICENTITYID_APPREMCOLL = "soecadm_appremcoll";
}
