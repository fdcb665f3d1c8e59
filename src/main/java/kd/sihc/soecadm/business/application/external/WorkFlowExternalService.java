package kd.sihc.soecadm.business.application.external;

import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegService;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import com.alibaba.fastjson.JSON;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Finds the activity scheme (soecadm_activityscheme) the approval flow gives a bill.
 */
public class WorkFlowExternalService {
    /**
     * The enabled scheme for the bill's appointment type (a scheme without a type serves every
     * type) under "data"; "data" is null when no scheme fits.
     */
    public Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject bill, String selectFields) {
        String appremType = bill.getString("appremtype");
        DynamicObject[] schemes = new HRBaseServiceHelper("soecadm_activityscheme").query(selectFields, new QFilter[]{
            new QFilter("enable", "=", "1")});
        DynamicObject scheme = null;
        for (DynamicObject candidate : schemes) {
            String schemeType = candidate.getString("appremtype");
            if (appremType != null && appremType.equals(schemeType)) {
                scheme = candidate;
                break;
            }
            if (scheme == null && (schemeType == null || schemeType.isEmpty())) {
                scheme = candidate;
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("data", scheme);
        return result;
    }

    /**
     * The nodes of the bill's activity group instance as the flow editor reads them, under "data":
     * activityId, activityName, isProcessNode, isInNodeAfter ("1" while not reached), isMustNode, activityStatus,
     * delStatus ("1" chosen) and isExampleExist; "success" false when the bill has no instance.
     */
    public Map<String, Object> queryRuntimeActivityNode(DynamicObject bill) {
        Map<String, Object> result = new HashMap<>(4);
        DynamicObject instance = new HRBaseServiceHelper("soecadm_activitygroupins").loadDynamicObject(
            new QFilter[]{new QFilter("billid", "=", bill.getPkValue())});
        if (instance == null) {
            result.put("success", false);
            return result;
        }
        List<Map<String, Object>> data = new ArrayList<>(10);
        for (DynamicObject row : instance.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> node = new HashMap<>(8);
            node.put("activityId", String.valueOf(row.getLong("activity_id")));
            node.put("activityName", row.getString("name"));
            node.put("isProcessNode", "1");
            node.put("isInNodeAfter", "0".equals(row.getString("runstatus")) ? "1" : "0");
            node.put("isMustNode", row.getString("activitytype"));
            node.put("delStatus", row.getString("status"));
            node.put("isExampleExist", "1");
            // "1" once the flow has reached the activity (running or passed)
            node.put("activityStatus", "0".equals(row.getString("runstatus")) ? "0" : "1");
            data.add(node);
        }
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    /** The flows of the bills that have one. */
    public List<WFFlowNode> queryWFFlowNodes(List<DynamicObject> bills) {
        AppRemRegService appRemRegService = (AppRemRegService) ServiceFactory.getService(AppRemRegService.class);
        List<WFFlowNode> nodes = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            WFFlowNode node = appRemRegService.getShowWFFlowNodeWithAppRemRegBillId(bill.getLong("id"));
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** The flow as the chart draws it: its nodes in order with id, name, type and nodeInfo. */
    public String turnToPaintableData(WFFlowNode flow) {
        List<Map<String, Object>> nodes = new ArrayList<>(10);
        Deque<WFFlowNode> pending = new ArrayDeque<>();
        for (WFFlowNode node = flow; node != null; node = pending.poll()) {
            pending.addAll(node.getNextNodes());
            Map<String, Object> map = new HashMap<>(8);
            map.put("id", node.getId());
            map.put("name", node.getName().getLocaleValue());
            map.put("type", node.getType());
            map.put("nodeInfo", node.getExtProps().get("statusInfo"));
            map.put("terminateReason", node.getExtProps().get("terminateReason"));
            nodes.add(map);
        }
        return JSON.toJSONString(nodes);
    }
}
