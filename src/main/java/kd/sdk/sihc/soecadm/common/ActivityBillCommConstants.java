package kd.sdk.sihc.soecadm.common;

/**
 * 事务性业务事件单据公共常量
 */
public interface ActivityBillCommConstants {

    /**
     * 任免类型分组：任命（预置数据id）
     */
    Long TYPE_ID_APPOINT = 1L;

    /**
     * 任免类型分组：免职（预置数据id）
     */
    Long TYPE_ID_REMOVE = 2L;
}
