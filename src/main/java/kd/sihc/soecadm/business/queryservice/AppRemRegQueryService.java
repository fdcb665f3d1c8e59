package kd.sihc.soecadm.business.queryservice;

import kd.sihc.soecadm.common.enums.appremreg.AppRemStatusEnum;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads appointment and removal registrations (soecadm_appremreg).
 */
public class AppRemRegQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    public DynamicObject getAppRemRegInfo(Long appRemRegId) {
        return HELPER.loadSingle(appRemRegId);
    }

    /** The registration loaded for an operation on it. */
    public DynamicObject getAppRemReg(Long appRemRegId) {
        return HELPER.loadSingle(appRemRegId);
    }

    public DynamicObject[] getAppRemRegInfos(List<Long> appRemRegIds) {
        return HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", appRemRegIds)});
    }

    public DynamicObject[] getAppRemRegInfos(List<Long> appRemRegIds, String selectFields) {
        return HELPER.queryOriginalArray("id," + selectFields, new QFilter[]{new QFilter("id", "in", appRemRegIds)});
    }

    public DynamicObject[] queryAppRemRegByIds(List<Long> appRemRegIds) {
        return HELPER.query("id,batchappremno", new QFilter[]{new QFilter("id", "in", appRemRegIds)});
    }

    /** The bill itself, as the one appointment and removal record the flow runs on. */
    public DynamicObject[] getAppRemInfos(long billId) {
        return HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", billId)});
    }

    /** The appointment and removal record the flow runs on (the bill itself). */
    public DynamicObject getAppRemInfo(Long billId) {
        return HELPER.loadSingle(billId);
    }

    public DynamicObject[] getAppRemInfos(List<Long> billIds) {
        return HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    /** The records whose flows a registration runs (the registration itself). */
    public DynamicObject[] getAppInfos(Long appRemRegId) {
        return getAppRemInfos(appRemRegId.longValue());
    }

    /** Whether the registration was stopped. */
    public boolean isAppRemRegTerminate(Long appRemRegId) {
        return HELPER.isExists(new QFilter[]{new QFilter("id", "=", appRemRegId),
            new QFilter("appremstatus", "=", AppRemStatusEnum.APPREM_STOP.getKey())});
    }

    /** The actual effective date of the bill's main post appointment; null when it has none. */
    public Date getAppRemRegMainPostEffectiveDate(DynamicObject appRemReg) {
        for (DynamicObject entry : appRemReg.getDynamicObjectCollection("aentryentity")) {
            if ("1".equals(entry.getString("isamainpost")) && entry.getDate("aacteffdate") != null) {
                return entry.getDate("aacteffdate");
            }
        }
        return null;
    }

    /** Every registration of an appointment person. */
    public DynamicObject[] getAllRecPerRemInfo(Long appRemPerId) {
        return HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("appremper", "=", appRemPerId)});
    }

    public List<Long> getAllRecPerRemId(Long appRemPerId) {
        return Arrays.stream(getAllRecPerRemInfo(appRemPerId)).map(reg -> reg.getLong("id")).collect(Collectors.toList());
    }

    /** The records among the given ones that are dispatch affairs (affairstype "1"). */
    public List<Long> getAffairstypeByAppremIds(List<Long> appremIds) {
        DynamicObject[] appRems = new HRBaseServiceHelper("soecadm_apprem").query("id", new QFilter[]{
            new QFilter("id", "in", appremIds), new QFilter("affairstype", "=", "1")});
        return Arrays.stream(appRems).map(appRem -> appRem.getLong("id")).collect(Collectors.toList());
    }

    /** The appointment type and the appointment/removal type of a registration; null when not stored. */
    public DynamicObject queryAppointTypeByAppremRegId(long appRemRegId) {
        return HELPER.queryOne("id, appointtype, appremtype", new QFilter[]{new QFilter("id", "=", appRemRegId)});
    }

    /** The first appointment and removal record of a registration; null when it has none yet. */
    public DynamicObject queryAppremByIds(long appRemRegId) {
        return new HRBaseServiceHelper("soecadm_apprem").queryOne("id", new QFilter[]{
            new QFilter("appremregid", "=", appRemRegId)});
    }
}
