package kd.sdk.sihc.soecadm.enums;

/**
 * The state of a node in a flow snapshot, as kept in the node's statusInfo.
 */
public enum WFGroupDecisionTypeEnum {
    WAIT("wait"),
    WILL_RUNNING("willrunning"),
    TERMINATE("terminate");

    private final String status;

    WFGroupDecisionTypeEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
