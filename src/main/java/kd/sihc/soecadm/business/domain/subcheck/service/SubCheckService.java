/*
 * Reads and updates soecadm_subcheck records through HRBaseServiceHelper, making a new helper for
 * each call. The status checks split ids into records in WAIT status and the rest. verStatusPrompt
 * then reads the rest back to build one error message. That message gives the counts and names END
 * records apart from records in any other status. doCheck marks a record DONE both in storage and
 * on the entity passed in. A single shared instance is handed out by getInstance.
 */
package kd.sihc.soecadm.business.domain.subcheck.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckStatusEnum;

/**
 * 凡提必核领域服务
 */
public class SubCheckService {
    /**
     * The class keeps no per-call state, so one instance serves all callers.
     */
    private static final SubCheckService INSTANCE = new SubCheckService();
    private static final String SUB_CHECK = "soecadm_subcheck";

    public static SubCheckService getInstance() {
        return INSTANCE;
    }

    private HRBaseServiceHelper helper() {
        return new HRBaseServiceHelper(SUB_CHECK);
    }

    /**
     * 按主键读取给定单据，没有时为 null
     */
    public DynamicObject queryOneData(Long pkId, String entityNum) {
        return new HRBaseServiceHelper(entityNum).loadSingle(pkId);
    }

    public DynamicObject getSubCheckById(Long id) {
        return helper().loadSingle(id);
    }

    /**
     * 凡提必核对应的任免登记
     */
    public Long getAppId(Long pkId) {
        DynamicObject subCheck = getSubCheckById(pkId);
        return subCheck == null ? null : subCheck.getLong("appremregid");
    }

    public List<Long> getAppIds(List<Long> pkIds) {
        // Ids with no stored record are dropped, so the list can be shorter than pkIds; it follows
        // pkIds order.
        return query(pkIds).stream().map(dy -> dy.getLong("appremregid")).collect(Collectors.toList());
    }

    /**
     * The query returns rows in no set order; the nested loop rebuilds pkIds order, so pkIds [5,
     * 3] gives the rows of 5 then 3, and a repeated id gives its row twice.
     */
    private List<DynamicObject> query(List<Long> pkIds) {
        DynamicObject[] subChecks = helper().query("id,appremregid,fullname,activitystatus",
            new QFilter[] {new QFilter("id", "in", pkIds)});
        List<DynamicObject> ordered = new ArrayList<>(subChecks.length);
        for (Long pkId : pkIds) {
            for (DynamicObject subCheck : subChecks) {
                if (pkId.equals(subCheck.getLong("id"))) {
                    ordered.add(subCheck);
                }
            }
        }
        return ordered;
    }

    /**
     * 仅待处理的凡提必核可以核查
     */
    public boolean checkStatusByPkId(Long pkId) {
        DynamicObject subCheck = getSubCheckById(pkId);
        // A missing record counts as not checkable, the same as any status other than WAIT.
        return subCheck != null && SubCheckStatusEnum.WAIT.getValue().equals(subCheck.getString("activitystatus"));
    }

    /**
     * @return 左边为待处理的，右边为其余的
     */
    public Pair<List<Long>, List<Long>> checkStatusByPkIds(List<Long> pkIds) {
        List<Long> success = new ArrayList<>(pkIds.size());
        List<Long> fail = new ArrayList<>(pkIds.size());
        // Each id is loaded with its own query.
        for (Long pkId : pkIds) {
            (checkStatusByPkId(pkId) ? success : fail).add(pkId);
        }
        return Pair.of(success, fail);
    }

    /**
     * 提示核查失败的人选：已终止的与非待处理的分别提示
     */
    public void verStatusPrompt(Pair<List<Long>, List<Long>> resultPair, String areaName, IFormView view) {
        List<Long> failIds = resultPair.getRight();
        List<String> ended = new ArrayList<>();
        List<String> notWait = new ArrayList<>();
        // Only failed ids that have a stored record are named, and only by fullname; every failed
        // id still counts in the totals.
        for (DynamicObject subCheck : query(failIds)) {
            boolean end = SubCheckStatusEnum.END.getValue().equals(subCheck.getString("activitystatus"));
            (end ? ended : notWait).add(subCheck.getString("fullname"));
        }
        // The total is the two sizes added, so 3 passed and 2 failed give 5, 3 and 2.
        StringBuilder tips = new StringBuilder(String.format(
            ResManager.loadKDString("共%1$s条，成功%2$s条，失败%3$s条。", "SubCheckService_0", "sihc-soecadm-business"),
            resultPair.getLeft().size() + failIds.size(), resultPair.getLeft().size(), failIds.size()));
        if (!ended.isEmpty()) {
            tips.append(String.format(ResManager.loadKDString("“%1$s”任免登记已终止，无法%2$s。", "SubCheckService_1",
                "sihc-soecadm-business"), String.join("、", ended), areaName));
        }
        if (!notWait.isEmpty()) {
            tips.append(String.format(ResManager.loadKDString("“%1$s”仅待处理的单据允许%2$s。", "SubCheckService_2",
                "sihc-soecadm-business"), String.join("、", notWait), areaName));
        }
        view.showErrorNotification(tips.toString());
    }

    /**
     * 完成核查：凡提必核改为已核查
     */
    public void doCheck(DynamicObject dataEntity) {
        // The record must exist for this id. Storage is updated first, and then the same status is
        // set on the passed entity so the open form shows it without a reload.
        DynamicObject subCheck = getSubCheckById(dataEntity.getLong("id"));
        subCheck.set("activitystatus", SubCheckStatusEnum.DONE.getValue());
        helper().updateOne(subCheck);
        dataEntity.set("activitystatus", SubCheckStatusEnum.DONE.getValue());
    }

    /**
     * 满足数据规则的凡提必核
     */
    public Set<Long> queryIdsByDataRule(List<QFilter> dataPermQFilters) {
        // A null list means no filter, so every record's id is returned; the LinkedHashSet keeps
        // query order and drops repeats.
        QFilter[] filters = dataPermQFilters == null ? new QFilter[0] : dataPermQFilters.toArray(new QFilter[0]);
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject subCheck : helper().queryOriginalArray("id", filters)) {
            ids.add(subCheck.getLong("id"));
        }
        return ids;
    }
}
