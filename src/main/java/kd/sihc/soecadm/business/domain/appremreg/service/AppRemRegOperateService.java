/*
 * Holds the checks and steps run when a registration is presubmitted or submitted. Each check
 * method returns true when the bill must stop and shows its own notification on the given view, so
 * callers only need to test the result. The other methods save the bill, write mapped objects,
 * move on the motion a registration came from, and turn the bill's rows into affairs. The two
 * service fields are created once and shared by every instance.
 */
package kd.sihc.soecadm.business.domain.appremreg.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.application.impl.maprel.MapRelServiceImpl;
import kd.sihc.soebs.business.application.maprel.IMapRelService;
import kd.sihc.soebs.business.domain.service.ICommonDomainService;
import kd.sihc.soebs.business.domain.service.impl.CommonDomainServiceImpl;
import kd.sihc.soebs.common.constants.dto.response.MapRelHandleResVal;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.external.WorkFlowExternalService;
import kd.sihc.soecadm.business.domain.personnelaffairs.dto.AppRemAffairs;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.enums.appremreg.MotionStatusEnum;

/**
 * The checks and steps of presubmitting and submitting a registration.
 */
public class AppRemRegOperateService {
    private static final IMapRelService MAP_REL_SERVICE = new MapRelServiceImpl();

    private static final ICommonDomainService COMMON_DOMAIN_SERVICE = new CommonDomainServiceImpl();

    /**
     * Primary posts first, then full-time and then part-time posts, each newest (bsed) first;
     * other non-primary posts are left out.
     */
    public List<Map<String, Object>> empSorted(List<Map<String, Object>> empOrgRels) {
        // Primary posts come first, in their input order; they are not sorted.
        List<Map<String, Object>> sorted = empOrgRels.stream().filter(rel -> "1".equals(rel.get("isprimary")))
            .collect(Collectors.toList());
        // Reversed below, this comparator puts the newest bsed first and rows without bsed last.
        Comparator<Map<String, Object>> newestFirst = Comparator.comparing(rel -> (Date) rel.get("bsed"),
            Comparator.nullsFirst(Comparator.naturalOrder()));
        // Non-primary posts are added by type, first INT_ONETHOONE and then INT_ONETHOTWE; a
        // non-primary post of any other type is dropped. For example, a primary post, an
        // INT_ONETHOTWE post and a post of a third type give two rows.
        for (Long posType : new Long[]{AppRemRegConstants.INT_ONETHOONE, AppRemRegConstants.INT_ONETHOTWE}) {
            sorted.addAll(empOrgRels.stream().filter(rel -> !"1".equals(rel.get("isprimary")))
                .filter(rel -> posType.equals(rel.get("postype_id"))).sorted(newestFirst.reversed())
                .collect(Collectors.toList()));
        }
        return sorted;
    }

    /**
     * True (and a tip shown) when the bill is not complete: a type, complete appointment rows for
     * an appointment, a removed row for a removal.
     */
    public boolean mainSubmitCheck(DynamicObject appRemReg, IFormView view) {
        String appremType = appRemReg.getString("appremtype");
        String message = null;
        // Type "2" skips the appointment check and type "1" skips the removal check; any other
        // type runs both. Only the first failing message is shown.
        if (appremType == null || appremType.isEmpty()) {
            message = ResManager.loadKDString("请选择“任免类型”。", "AppRemRegOperateService_0", "sihc-soecadm-business");
        } else if (!"2".equals(appremType) && appRemReg.getDynamicObjectCollection("aentryentity").stream()
            .anyMatch(row -> row.get("acompany") == null || row.get("aorg") == null || row.get("aappointtype") == null)) {
            message = ResManager.loadKDString("请填写拟任职信息的“任职单位”、“任职部门”、“任免类型”。", "AppRemRegOperateService_1",
                "sihc-soecadm-business");
        } else if (!"1".equals(appremType) && appRemReg.getDynamicObjectCollection("rentryentity").stream()
            .noneMatch(row -> "1".equals(row.getString("isremjob")))) {
            // An empty removal entry fails here, while an empty appointment entry passes the check
            // above.
            message = ResManager.loadKDString("请至少选择一个拟免职信息。", "AppRemRegOperateService_2", "sihc-soecadm-business");
        }
        if (message != null) {
            view.showTipNotification(message);
        }
        return message != null;
    }

    /**
     * True (and an error shown) when the same person has another registration in the flow: the
     * same employee, or for an outside person the same appointment person.
     */
    public boolean perCrossValidate(DynamicObject appRemReg, IFormView view) {
        DynamicObject employee = appRemReg.getDynamicObject("employee");
        DynamicObject appRemPer = appRemReg.getDynamicObject("appremper");
        QFilter personFilter;
        // The employee takes precedence over the appointment person; a bill with neither is let
        // through without a query.
        if (employee != null) {
            personFilter = new QFilter("employee", "=", employee.getLong("id"));
        } else if (appRemPer != null) {
            personFilter = new QFilter("appremper", "=", appRemPer.getLong("id"));
        } else {
            return false;
        }
        // Looks for another registration of the same person in status "B", leaving this bill out
        // by its id.
        boolean exists = new HRBaseServiceHelper("soecadm_appremreg").isExists(new QFilter[]{personFilter,
            new QFilter("appremstatus", "=", "B"), new QFilter("id", "!=", appRemReg.getLong("id"))});
        if (exists) {
            view.showErrorNotification(ResManager.loadKDString("该人员存在任免流程中的任免登记，无法提交。",
                "AppRemRegOperateService_3", "sihc-soecadm-business"));
        }
        return exists;
    }

    /** Runs the save operation of a registration on it. */
    public kd.bos.entity.operate.result.OperationResult invokeSave(DynamicObject appRemReg) {
        // Runs the "save" operation with a default option on this single bill.
        return kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("save", "soecadm_appremreg",
            new DynamicObject[]{appRemReg}, kd.bos.dataentity.OperateOption.create());
    }

    /** Writes the objects the given map makes of the bill. */
    public void mapRelHandle(DynamicObject appRemReg, String mapNum) {
        ResponseDTO<MapRelHandleResVal> response = MAP_REL_SERVICE.getMappingObjList(mapNum, appRemReg.getString("billno"));
        // A failed or empty mapping writes nothing and shows no message.
        if (response.getSuccess() && response.getResult() != null) {
            for (Pair<String, List<DynamicObject>> pair : response.getResult().getTgtFormObjPairList()) {
                // Each pair's object list is inserted with the pair's left-hand string as the
                // second argument, one insert per pair.
                COMMON_DOMAIN_SERVICE.insertDynamicObject(pair.getRight(), pair.getLeft());
            }
        }
    }

    /** True (and an error shown) when no activity scheme fits one of the bills. */
    public boolean flowCheck(long billId, DynamicObject[] appRemInfos, IFormView view) {
        WorkFlowExternalService workFlowService = ServiceFactory.getService(WorkFlowExternalService.class);
        for (DynamicObject appRemInfo : appRemInfos) {
            // Stops at the first bill whose result has no "data", so only one error is shown
            // however many bills fail.
            if (workFlowService.getActivitySchemeFromWorkflow(appRemInfo, "id,appremtype").get("data") == null) {
                view.showErrorNotification(ResManager.loadKDString("未匹配到任免活动方案，请联系管理员。",
                    "AppRemRegOperateService_4", "sihc-soecadm-business"));
                return true;
            }
        }
        return false;
    }

    /**
     * A submitted registration brought from a motion moves the motion on: done once each of its
     * positions has a submitted registration, in progress before.
     */
    public void motionPreHandler(DynamicObject appRemReg) {
        DynamicObject motion = appRemReg.getDynamicObject("motionpre");
        // A registration not brought from a motion leaves the motion untouched.
        if (motion == null) {
            return;
        }
        long motionId = motion.getLong("id");
        DynamicObject[] positions = new HRBaseServiceHelper("soecadm_motmeetpjf7").query("id",
            new QFilter[]{new QFilter("motionpreid", "=", motionId)});
        DynamicObject[] submitted = new HRBaseServiceHelper("soecadm_appremreg").query("motpreposition", new QFilter[]{
            new QFilter("motionpre", "=", motionId), new QFilter("appremstatus", "!=", "A")});
        Set<Long> covered = java.util.Arrays.stream(submitted).map(reg -> reg.getLong("motpreposition.id"))
            .collect(Collectors.toSet());
        // This bill's position is added directly, so it counts even while its stored status is
        // still "A".
        covered.add(appRemReg.getLong("motpreposition.id"));
        // Done only when every motion position is covered. With positions P1 and P2, P1 already
        // submitted and this bill on P2, the motion is done; if this bill is also on P1, it stays
        // in progress. A motion with no positions counts as done.
        boolean done = java.util.Arrays.stream(positions).allMatch(position -> covered.contains(position.getLong("id")));
        HRBaseServiceHelper motionHelper = new HRBaseServiceHelper("soecadm_motionpre");
        DynamicObject motionBill = motionHelper.loadSingle(motionId);
        motionBill.set("motionstatus", (done ? MotionStatusEnum.MOTION_DONE : MotionStatusEnum.MOTION_DOING).getKey());
        motionHelper.updateOne(motionBill);
    }

    /** One affairs per appointment row ("1") and per removed row ("2") of the bill. */
    public List<AppRemAffairs> generateAppRemAffairs(DynamicObject appRemReg) {
        List<AppRemAffairs> affairsList = new ArrayList<>(8);
        String appremType = appRemReg.getString("appremtype");
        // Removal affairs are built first, then appointment affairs. Type "1" gives no removals
        // and type "2" no appointments. Only rows marked isremjob "1" become removals, but every
        // appointment row becomes an appointment.
        if (!"1".equals(appremType)) {
            for (DynamicObject row : appRemReg.getDynamicObjectCollection("rentryentity")) {
                if ("1".equals(row.getString("isremjob"))) {
                    // Removal rows take their post pattern from the row; appointment rows take it
                    // from the bill's "apostpattern".
                    AppRemAffairs affairs = affairs(appRemReg, row, "r", "2", row.getString("rpostpattern"));
                    affairs.setEmpPosOrgRelId(row.getLong("rempposorgrelid"));
                    affairs.setMainPost(row.getString("isrmainpost"));
                    affairsList.add(affairs);
                }
            }
        }
        if (!"2".equals(appremType)) {
            for (DynamicObject row : appRemReg.getDynamicObjectCollection("aentryentity")) {
                AppRemAffairs affairs = affairs(appRemReg, row, "a", "1", appRemReg.getString("apostpattern"));
                affairs.setMainPost(row.getString("isamainpost"));
                affairs.setEffectDate(row.getDate("aacteffdate"));
                affairsList.add(affairs);
            }
        }
        return affairsList;
    }

    /**
     * The prefix selects the row fields, so "r" reads rcompany, rorg, rposition and so on, and "a"
     * reads acompany and its kin. The registration supplies the bill id and the employee id.
     */
    private static AppRemAffairs affairs(DynamicObject appRemReg, DynamicObject row, String prefix, String type, String postPattern) {
        AppRemAffairs affairs = new AppRemAffairs();
        affairs.setAppRemRegId(appRemReg.getLong("id"));
        affairs.setEmployeeId(appRemReg.getLong("employee.id"));
        affairs.setAffairsType(type);
        affairs.setCompany(row.getLong(prefix + "company.id"));
        affairs.setOrg(row.getLong(prefix + "org.id"));
        affairs.setPostPattern(postPattern);
        affairs.setPosition(row.getLong(prefix + "position.id"));
        affairs.setStdPosition(row.getLong(prefix + "stposition.id"));
        affairs.setJob(row.getLong(prefix + "job.id"));
        affairs.setPosType(row.getLong(prefix + "postype.id"));
        return affairs;
    }
}
