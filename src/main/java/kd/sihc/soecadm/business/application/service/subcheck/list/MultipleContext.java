/*
 * Serves multi-person checking for one check area, chosen by naming a MultipleService class whose
 * area the constructor reads once. With that area it opens the single-person bill or the
 * multi-person form and reads the area's check bills. It also filters and validates rows of the
 * multi-person entry, where each row holds its bill id in "activityid", and writes the rows back.
 * Sub-checks and check bills are linked only through the registration id "appremregid", so most
 * lookups pass through it.
 */
package kd.sihc.soecadm.business.application.service.subcheck.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckStatusEnum;

/**
 * 多人核查的上下文：按领域服务类读写所核查领域的核查单据
 */
public class MultipleContext {
    /**
     * 多人核查表单
     */
    public static final String MULTIPLE_FORM = "soecadm_subcheckmultiple";
    /**
     * 修改权限项
     */
    private static final String MODIFY_PERM = "4715a0df000000ac";
    private static final String SELECT_FIELDS =
        "id,appremregid,fullname,fullnumber,solidate,verdate,verifier,conobs,versitexplan,activitystatus,createtime";

    private final String classPath;
    private final SubCheckAreaEnum areaEnum;

    /**
     * The named class needs an accessible no-argument constructor. A missing class or constructor
     * becomes an IllegalArgumentException carrying the class name, while a class that does not
     * implement MultipleService fails with a ClassCastException.
     */
    public MultipleContext(String classPath) {
        this.classPath = classPath;
        try {
            this.areaEnum = ((MultipleService) Class.forName(classPath).getDeclaredConstructor().newInstance())
                .getAreaEnum();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(classPath, e);
        }
    }

    public SubCheckAreaEnum getAreaEnum() {
        return areaEnum;
    }

    /**
     * 附件所属的核查单据
     */
    public String getPageId() {
        return areaEnum.getEntityName();
    }

    private HRBaseServiceHelper helper() {
        return new HRBaseServiceHelper(areaEnum.getEntityName());
    }

    /**
     * 单人核查：以编辑状态打开该任免登记的核查单据
     */
    public BillShowParameter getSingleBillShowParameter(Long appId, IFormPlugin plugin) {
        // When the registration has no bill, the parameter carries a null primary key.
        DynamicObject record = helper().queryOriginalOne("id", new QFilter("appremregid", "=", appId));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(areaEnum.getEntityName());
        parameter.setPkId(record == null ? null : record.getLong("id"));
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The "singleChoose" callback id lets the plugin tell this close apart from the
        // multi-person form's "multipleChoose".
        parameter.setCloseCallBack(new CloseCallBack(plugin, "singleChoose"));
        return parameter;
    }

    /**
     * 多人核查：打开多人核查表单
     *
     * @param popTips 选中的数据中有不满足条件而被过滤的
     */
    public FormShowParameter getMultipleFormShowParameter(List<Long> appIds, IFormPlugin plugin, boolean popTips) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(MULTIPLE_FORM);
        parameter.setCaption(areaEnum.getAreaName());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The class name is passed as "param" so the multi-person form can build its own context
        // for the same area.
        parameter.setCustomParam("param", classPath);
        parameter.setCustomParam("subCheckList_ids", appIds);
        parameter.setCustomParam("poptips", popTips);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "multipleChoose"));
        return parameter;
    }

    /**
     * 任免登记的核查单据，按创建时间先后
     */
    public List<DynamicObject> getSelectData(List<Long> appIds) {
        List<DynamicObject> records = new ArrayList<>(Arrays.asList(
            helper().query(SELECT_FIELDS, new QFilter[] {new QFilter("appremregid", "in", appIds)})));
        // Oldest first; bills without a creation time go to the front.
        records.sort(Comparator.comparing(dy -> dy.getDate("createtime"),
            Comparator.nullsFirst(Comparator.naturalOrder())));
        return records;
    }

    /**
     * 凡提必核对应的核查单据
     */
    public List<DynamicObject> getActivityDynBySubCheckIds(List<Long> subCheckIds) {
        // Sub-check ids give registration ids, which give the check bills; a sub-check whose
        // registration has no bill adds nothing.
        List<Long> appIds = Arrays.stream(new HRBaseServiceHelper("soecadm_subcheck")
            .queryOriginalArray("appremregid", new QFilter[] {new QFilter("id", "in", subCheckIds)}))
            .map(dy -> dy.getLong("appremregid")).collect(Collectors.toList());
        return getSelectData(appIds);
    }

    /**
     * 分录中的核查单据对应的凡提必核
     */
    public List<Long> getSelectSubCheckIds(DynamicObjectCollection collection) {
        // Goes the reverse way: each row's activityid names a bill, and that bill's registration
        // id selects every sub-check of the registration.
        List<Long> appIds = appIds(collection);
        return Arrays.stream(new HRBaseServiceHelper("soecadm_subcheck")
            .queryOriginalArray("id", new QFilter[] {new QFilter("appremregid", "in", appIds)}))
            .map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    private List<Long> appIds(DynamicObjectCollection collection) {
        List<Object> activityIds = collection.stream().map(row -> row.get("activityid")).collect(Collectors.toList());
        return Arrays.stream(helper().queryOriginalArray("appremregid",
            new QFilter[] {new QFilter("id", "in", activityIds)})).map(dy -> dy.getLong("appremregid"))
            .collect(Collectors.toList());
    }

    /**
     * 当前用户有核查单据的修改权限
     */
    public boolean judgeAuth() {
        // Checks the current user against the "soecadm" app, the area's entity and the modify
        // permission item.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm",
            areaEnum.getEntityName(), MODIFY_PERM);
    }

    public String getAuthTips() {
        return String.format(ResManager.loadKDString("无“%s”的修改权限，请联系管理员。", "MultipleContext_0",
            "sihc-soecadm-business"), areaEnum.getAreaName());
    }

    /**
     * 征求日期晚于核查日期的行
     */
    public List<DynamicObject> checkDate(DynamicObjectCollection collection) {
        // A row is reported only when both dates are set and the solicitation date is strictly
        // later; equal or missing dates pass. For example, solidate on day 5 with verdate on day 3
        // is reported.
        return collection.stream().filter(row -> row.getDate("solidate") != null && row.getDate("verdate") != null
            && row.getDate("solidate").compareTo(row.getDate("verdate")) > 0).collect(Collectors.toList());
    }

    /**
     * 去掉核查单据已不是待处理的行，其凡提必核记入 failList
     *
     * @return 左边为成功的凡提必核，右边为失败的
     */
    public Pair<List<Long>, List<Long>> filterFailData(DynamicObjectCollection collection, List<Long> failList) {
        List<Long> success = new ArrayList<>(collection.size());
        for (Iterator<DynamicObject> it = collection.iterator(); it.hasNext();) {
            DynamicObject row = it.next();
            // Each row needs two lookups: its bill by activityid, then the sub-check of that
            // bill's registration.
            DynamicObject record = helper().loadSingle(row.get("activityid"));
            DynamicObject subCheck = record == null ? null : new HRBaseServiceHelper("soecadm_subcheck")
                .queryOriginalOne("id", new QFilter("appremregid", "=", record.getLong("appremregid")));
            Long subCheckId = subCheck == null ? null : subCheck.getLong("id");
            // A row fails when its bill is gone or no longer WAIT. It is then removed from the
            // collection in place through the iterator, so the caller's entry keeps only the rows
            // that pass.
            if (record != null && SubCheckStatusEnum.WAIT.getValue().equals(record.getString("activitystatus"))) {
                success.add(subCheckId);
            } else {
                failList.add(subCheckId);
                it.remove();
            }
        }
        // The right side is the caller's own failList, so it also holds any ids that were in it
        // before.
        return Pair.of(success, failList);
    }

    /**
     * 将各行的核查信息写回核查单据
     */
    public void saveData(DynamicObjectCollection collection) {
        for (DynamicObject row : collection) {
            // Each row reloads its bill, copies the five check fields onto it and saves it on its
            // own; there is no single batch write.
            DynamicObject record = helper().loadSingle(row.get("activityid"));
            for (String field : new String[] {"solidate", "verdate", "verifier", "conobs", "versitexplan"}) {
                record.set(field, row.get(field));
            }
            helper().updateOne(record);
        }
    }
}
