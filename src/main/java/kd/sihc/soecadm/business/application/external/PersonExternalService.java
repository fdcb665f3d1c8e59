package kd.sihc.soecadm.business.application.external;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads employees and whether they are cadres.
 */
public class PersonExternalService {
    /** An employee is a cadre while one of its appointment relations is in force. */
    public static boolean isCadre(Long employeeId) {
        return new HRBaseServiceHelper("soecadm_appremrel").isExists(new QFilter[]{
            new QFilter("employee", "=", employeeId), new QFilter("datastatus", "=", "1")});
    }

    /** The employee as a map of id, number, name and person_id; empty when absent. */
    public static Map<String, Object> getEmployee(Long employeeId) {
        Map<String, Object> map = new HashMap<>(8);
        DynamicObject employee = new HRBaseServiceHelper("hrpi_employee").queryOne(employeeId);
        if (employee != null) {
            map.put("id", employee.getLong("id"));
            map.put("number", employee.getString("number"));
            map.put("name", employee.getString("name"));
            map.put("person_id", employee.get("person_id"));
        }
        return map;
    }
}
