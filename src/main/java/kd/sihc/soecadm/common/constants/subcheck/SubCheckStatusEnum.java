/*
 * Activity status of a verification. Each constant carries the string code stored in the field: 0
 * pending, 1 checked, 2 terminated.
 */
package kd.sihc.soecadm.common.constants.subcheck;

/**
 * 凡提必核活动状态
 */
public enum SubCheckStatusEnum {
    /**
     * 待处理
     */
    WAIT("0"),
    /**
     * 已核查
     */
    DONE("1"),
    /**
     * 已终止
     */
    END("2");

    private final String value;

    SubCheckStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
