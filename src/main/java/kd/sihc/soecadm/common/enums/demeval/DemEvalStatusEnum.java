/*
 * Lists the four evaluation task states in order, each paired with the key "1" to "4" that getKey
 * returns.
 */
package kd.sihc.soecadm.common.enums.demeval;

/**
 * 测评任务状态
 */
public enum DemEvalStatusEnum {
    DEMEVAL_WAIT("1"),
    DEMEVAL_ING("2"),
    DEMEVAL_COMPLETE("3"),
    DEMEVAL_TERMINATE("4");

    private final String key;

    DemEvalStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
