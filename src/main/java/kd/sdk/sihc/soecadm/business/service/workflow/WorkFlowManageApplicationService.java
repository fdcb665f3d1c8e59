package kd.sdk.sihc.soecadm.business.service.workflow;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.sdk.sihc.soecadm.enums.WFGroupDecisionTypeEnum;

/**
 * Rules on the approval flows of appointment and removal registrations.
 */
public class WorkFlowManageApplicationService {
    private static final String HR_ACTIVITY = "HRActivity";

    /** True when there are flows and every one has at least one activity. */
    public boolean checkIsValueFlowNodeList(List<WFFlowNode> flows) {
        return !flows.isEmpty() && flows.stream().allMatch(flow -> countActivities(flow) > 0);
    }

    /**
     * Gives the terminated nodes of a stopped registration's flow the reason they stopped; other
     * nodes carry none.
     */
    public void resetFlowNodeTerminateReason(WFFlowNode flow, DynamicObject appRemReg) {
        Deque<WFFlowNode> pending = new ArrayDeque<>();
        for (WFFlowNode node = flow; node != null; node = pending.poll()) {
            pending.addAll(node.getNextNodes());
            node.getExtProps().remove("terminateReason");
            List<?> statusInfo = (List<?>) node.getExtProps().get("statusInfo");
            if (statusInfo != null && statusInfo.stream().anyMatch(info ->
                WFGroupDecisionTypeEnum.TERMINATE.getStatus().equals(((java.util.Map<?, ?>) info).get("status")))) {
                node.getExtProps().put("terminateReason", String.format(ResManager.loadKDString("任免单%s已终止。",
                    "WorkFlowManageApplicationService_0", "sihc-soecadm-business"), appRemReg.getString("billno")));
            }
        }
    }

    private int countActivities(WFFlowNode node) {
        int count = HR_ACTIVITY.equals(node.getType()) ? 1 : 0;
        for (WFFlowNode next : node.getNextNodes()) {
            count += countActivities(next);
        }
        return count;
    }
}
