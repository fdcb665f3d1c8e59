/*
 * Holds three flags for one activity node of a registration's flow: chosen in the flow, still
 * running, and mandatory. The flags are fixed at construction and read only through getters.
 */
package kd.sihc.soecadm.business.application.service.activity;

/**
 * 单据活动流程中一个活动节点的配置
 */
public class ActivityNodeConf {
    /**
     * 活动在流程中被选用
     */
    private final boolean wfExist;
    /**
     * 活动尚未走完，仍在流程运行中
     */
    private final boolean wfRunNode;
    /**
     * 必选活动
     */
    private final boolean must;

    public ActivityNodeConf(boolean wfExist, boolean wfRunNode, boolean must) {
        this.wfExist = wfExist;
        this.wfRunNode = wfRunNode;
        this.must = must;
    }

    public boolean isWfExist() {
        return wfExist;
    }

    public boolean isWfRunNode() {
        return wfRunNode;
    }

    public boolean isMust() {
        return must;
    }
}
