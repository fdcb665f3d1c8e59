package kd.sihc.soecadm.business.domain.appremreg.service;

import kd.sihc.soecadm.common.enums.appremreg.AppRemStatusEnum;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sdk.sihc.soecadm.enums.WFGroupDecisionTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.resource.ResManager;
import java.util.Map;
import java.util.List;
import java.util.HashMap;
import java.util.ArrayList;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rules of a registration bill.
 */
public class AppRemRegService {
    /** A supplementary record ("0") takes no flow; a registration ("1") does. */
    public String getAppRemRegAffairstype(DynamicObject appRemReg) {
        return appRemReg.getBoolean("isaddrecord") ? "0" : "1";
    }

    /** Whether the registration is completed or stopped, after which its flow can no longer change. */
    public boolean getAppRemIsComTer(Long appRemRegId) {
        DynamicObject appRemReg = new HRBaseServiceHelper("soecadm_appremreg").loadSingle(appRemRegId);
        if (appRemReg == null) {
            return false;
        }
        String status = appRemReg.getString("appremstatus");
        return AppRemStatusEnum.APPREM_DONE.getKey().equals(status) || AppRemStatusEnum.APPREM_STOP.getKey().equals(status);
    }

    /** The posts an appointment ("aentryentity") or removal ("rentryentity") record is about, as text. */
    public String getAppRemJobInfo(DynamicObject appRem, Long appRemRegId) {
        String entryKey = "1".equals(appRem.getString("appremtype")) ? "aentryentity" : "rentryentity";
        return ((AppRemRegFormService) ServiceFactory.getService(AppRemRegFormService.class)).generatePositionName(appRem, entryKey);
    }

    /**
     * The flow of a registration as a chain of nodes: start, each chosen activity of its activity
     * group instance in order, end. An activity node carries its state under "statusInfo": passed,
     * wait (the running one, terminate when the registration was stopped) or willrunning. Null
     * when the registration has no instance.
     */
    public WFFlowNode getShowWFFlowNodeWithAppRemRegBillId(Long appRemRegId) {
        DynamicObject instance = new HRBaseServiceHelper("soecadm_activitygroupins").loadDynamicObject(
            new QFilter[]{new QFilter("billid", "=", appRemRegId)});
        if (instance == null) {
            return null;
        }
        DynamicObject appRemReg = new HRBaseServiceHelper("soecadm_appremreg").loadSingle(appRemRegId);
        boolean stopped = appRemReg != null
            && AppRemStatusEnum.APPREM_STOP.getKey().equals(appRemReg.getString("appremstatus"));
        WFFlowNode start = new WFFlowNode("start", "StartSignal",
            ResManager.loadKDString("开始", "AppRemRegService_0", "sihc-soecadm-business"));
        WFFlowNode last = start;
        for (DynamicObject row : instance.getDynamicObjectCollection("entryentity")) {
            if (!"1".equals(row.getString("status"))) {
                continue;
            }
            WFFlowNode node = new WFFlowNode(String.valueOf(row.getLong("activity_id")), "HRActivity", row.getString("name"));
            String runStatus = row.getString("runstatus");
            String status = "2".equals(runStatus) ? "passed" : "1".equals(runStatus)
                ? (stopped ? WFGroupDecisionTypeEnum.TERMINATE : WFGroupDecisionTypeEnum.WAIT).getStatus()
                : WFGroupDecisionTypeEnum.WILL_RUNNING.getStatus();
            Map<String, String> info = new HashMap<>(4);
            info.put("status", status);
            info.put("billId", String.valueOf(appRemRegId));
            List<Map<String, String>> statusInfo = new ArrayList<>(1);
            statusInfo.add(info);
            node.getExtProps().put("statusInfo", statusInfo);
            last.getNextNodes().add(node);
            last = node;
        }
        last.getNextNodes().add(new WFFlowNode("end", "EndNoneEvent",
            ResManager.loadKDString("结束", "AppRemRegService_1", "sihc-soecadm-business")));
        return start;
    }

    /**
     * The current post of the registration's employee: the main position in force, after its org when withOrg;
     * empty when the registration has no employee or the employee no main position.
     */
    public String getCurrentPositionName(Long appRemRegId, boolean withOrg) {
        DynamicObject appRemReg = new HRBaseServiceHelper("soecadm_appremreg").loadSingle(appRemRegId);
        long employeeId = appRemReg == null ? 0L : appRemReg.getLong("employee.id");
        if (employeeId == 0L) {
            return "";
        }
        kd.sihc.soebs.business.application.external.SihcEmpPosOrgRelService relService =
            kd.sihc.soebs.business.application.external.SihcEmpPosOrgRelService.getInstance();
        DynamicObject[] mainPos = relService.queryMainPosByEmployee(java.util.Collections.singletonList(employeeId));
        if (mainPos.length == 0) {
            return "";
        }
        String position = relService.getMainPosPosition(mainPos[0]);
        DynamicObject org = mainPos[0].getDynamicObject("adminorg");
        return withOrg && org != null ? org.getString("name") + position : position;
    }
}
