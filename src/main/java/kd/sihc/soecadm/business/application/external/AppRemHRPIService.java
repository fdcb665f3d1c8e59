package kd.sihc.soecadm.business.application.external;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the employees' position relations (hrpi_empposorgrel) and their appointment and removal
 * relations (soecadm_appremrel) for the registration bill.
 */
public class AppRemHRPIService {
    private static final HRBaseServiceHelper EMPPOSORGREL = new HRBaseServiceHelper("hrpi_empposorgrel");

    private static final HRBaseServiceHelper APPREMREL = new HRBaseServiceHelper("soecadm_appremrel");

    /** Relation business status: in force. */
    private static final String STATUS_VALID = "1";

    /** Relation business status: ended. */
    private static final String STATUS_EXPIRE = "2";

    private static QFilter employeeFilter(Long employeeId) {
        return new QFilter("employee", "=", employeeId).and(new QFilter("iscurrentversion", "=", "1"));
    }

    /** The employee's current relations that are in force. */
    public static DynamicObject[] getValidBusinessStatusEmpOrgRel(Long employeeId) {
        return EMPPOSORGREL.query("", new QFilter[]{employeeFilter(employeeId), new QFilter("businessstatus", "=", STATUS_VALID)});
    }

    /** The employee's current relations that have ended. */
    public static DynamicObject[] getExpireBusinessStatusEmpOrgRel(Long employeeId) {
        return EMPPOSORGREL.query("", new QFilter[]{employeeFilter(employeeId), new QFilter("businessstatus", "=", STATUS_EXPIRE)});
    }

    /** The employee's current relations, in force or ended. */
    public static DynamicObject[] getAllBusinessStatusEmpOrgRel(Long employeeId) {
        return EMPPOSORGREL.query("", new QFilter[]{employeeFilter(employeeId)});
    }

    public static DynamicObject getEmpposorgrelDynWithId(Long empposorgrelId) {
        return empposorgrelId == null ? null : EMPPOSORGREL.queryOne(empposorgrelId);
    }

    public static DynamicObject[] getEmpposorgrels(List<Object> ids) {
        return EMPPOSORGREL.query("", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * The employee's primary relation in force as a map of id, cmpemp_id and depemp_id; null when the
     * employee has none.
     */
    public static Map<String, Object> getPrimaryEmpposorgrelWithEmployeeId(Long employeeId) {
        DynamicObject rel = EMPPOSORGREL.queryOne("", new QFilter[]{employeeFilter(employeeId),
            new QFilter("businessstatus", "=", STATUS_VALID), new QFilter("isprimary", "=", "1")});
        if (rel == null) {
            return null;
        }
        Map<String, Object> map = new java.util.HashMap<>(4);
        map.put("id", rel.get("id"));
        map.put("cmpemp_id", rel.get("cmpemp_id"));
        map.put("depemp_id", rel.get("depemp_id"));
        return map;
    }

    /** Employee id to the id of the employee's primary position relation in force; employees without one are left out. */
    public static Map<Long, Long> getEmpposorgrelMapByEmpId(List<Long> employeeIds) {
        DynamicObject[] rels = EMPPOSORGREL.query("", new QFilter[]{new QFilter("employee", "in", employeeIds),
            new QFilter("iscurrentversion", "=", "1"), new QFilter("businessstatus", "=", STATUS_VALID),
            new QFilter("isprimary", "=", "1")});
        return java.util.Arrays.stream(rels).collect(Collectors.toMap(rel -> rel.getLong("employee.id"),
            rel -> rel.getLong("id"), (v1, v2) -> v1));
    }

    /** Employee ids of the cadres whose appointment relation is in force. */
    public static List<Long> getCadreEmployeeIds() {
        return employeeIds(APPREMREL.query("", new QFilter[]{new QFilter("datastatus", "=", STATUS_VALID)}));
    }

    /** Employee ids of everyone who has ever had an appointment relation, ended ones included. */
    public static List<Long> getAllCadreEmployeeIds() {
        return employeeIds(APPREMREL.query("", new QFilter[0]));
    }

    private static List<Long> employeeIds(DynamicObject[] rels) {
        return java.util.Arrays.stream(rels).map(rel -> rel.getLong("employee.id")).distinct().collect(Collectors.toList());
    }

    /** The appointment relations in force of the given position relations. */
    public static DynamicObject[] getAppRemRelByEmpposrelIds(List<Long> empposrelIds) {
        return APPREMREL.query("", new QFilter[]{new QFilter("empposrel", "in", empposrelIds),
            new QFilter("datastatus", "=", STATUS_VALID)});
    }

    /** The appointment relation in force of one position relation, or null. */
    public static DynamicObject getAppointRemoveRelDyn(Long empPosOrgRelId) {
        return APPREMREL.queryOne("", new QFilter[]{new QFilter("empposrel", "=", empPosOrgRelId),
            new QFilter("datastatus", "=", STATUS_VALID)});
    }

    /** Of the given position relations, those whose appointment relation has ended. */
    public static List<Long> getExpireStatusAppRemRel(List<Long> empposrelIds) {
        DynamicObject[] rels = APPREMREL.query("", new QFilter[]{new QFilter("empposrel", "in", empposrelIds),
            new QFilter("datastatus", "=", STATUS_EXPIRE)});
        return java.util.Arrays.stream(rels).map(rel -> rel.getLong("empposrel.id")).collect(Collectors.toList());
    }
}
