// Stand-in for the HR platform class kd.hr.hbp.business.servicehelper.HRMServiceHelper: calls other HR micro-services by name; here each called service method works on the stand-in store.
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] params) {
        String name = app + "/" + service + "/" + method;
        switch (name) {
            case "hrpi/IHRPIEmployeeService/checkEmployeeStatus":
                return checkEmployeeStatus((List<?>) params[0]);
            case "hrcs/IHRCSDataPermissionService/getDataRule":
                // params: user id, app id, entity number, permission item, extra
                return kd.bos.servicehelper.permission.PermissionServiceHelper.getDataRule((Long) params[0],
                    (String) params[2]);
            case "hrpi/IHRPIPersonService/getPersonBaseInfo":
                return getPersonBaseInfo(params[0]);
            case "hrpi/IHRPIPersonSyncService/listFieldsFilterInfo":
                // params: selected fields, filter, entity
                return kd.bos.host.Query.load((String) params[2], new kd.bos.orm.query.QFilter[] {
                    (kd.bos.orm.query.QFilter) params[1]}, null).toArray(new DynamicObject[0]);
            case "hrcs/IHRCSBizDataPermissionService/getUserAdminOrgsF7":
                // params: user id, app id, entity number, permission item, org field, extra
                return userAdminOrgs((Long) params[0]);
            default:
                throw new UnsupportedOperationException("No stand-in for " + name);
        }
    }

    /** Calls a business service of a cloud's app by name. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object[] params) {
        String name = app + "/" + service + "/" + method;
        if ("hrpi/IHRPIPersonService/getUserIdByPersonInfo".equals(name)) {
            return getUserIdByPersonInfo(params[0]);
        }
        throw new UnsupportedOperationException("No stand-in for " + cloud + "/" + name);
    }

    /** {success, data: person id -> {"user": user id}} for the persons under "person" that have a user. */
    private static Map<String, Object> getUserIdByPersonInfo(Object query) {
        Map<Long, Map<String, Long>> data = new HashMap<>();
        for (Object personId : (List<?>) ((Map<?, ?>) query).get("person")) {
            DynamicObject p = Store.load("hrpi_person", personId);
            if (p != null && p.getDynamicObject("user") != null) {
                Map<String, Long> user = new HashMap<>();
                user.put("user", ((Number) p.getDynamicObject("user").getPkValue()).longValue());
                data.put(((Number) Store.key(personId)).longValue(), user);
            }
        }
        Map<String, Object> out = new HashMap<>();
        out.put("success", true);
        out.put("data", data);
        return out;
    }

    /** The person's base fields (basedata as NAME_id) and the age from the birthday; empty when absent. */
    private static Map<String, Object> getPersonBaseInfo(Object personId) {
        Map<String, Object> out = new HashMap<>();
        DynamicObject p = Store.load("hrpi_person", personId);
        if (p == null) {
            return out;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty prop : p.getDataEntityType().getProperties()) {
            Object v = p.get(prop);
            out.put(v instanceof DynamicObject ? prop.getName() + "_id" : prop.getName(),
                v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        java.util.Date birthday = p.containsProperty("birthday") ? p.getDate("birthday") : null;
        if (birthday != null) {
            java.time.LocalDate b = java.time.Instant.ofEpochMilli(birthday.getTime()).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
            out.put("age", java.time.Period.between(b, java.time.LocalDate.now()).getYears());
        }
        return out;
    }

    /** Employee id to whether the employee is still in service (businessstatus "1"). */
    private static Map<Long, Boolean> checkEmployeeStatus(List<?> employeeIds) {
        Map<Long, Boolean> out = new HashMap<>();
        for (Object id : employeeIds) {
            DynamicObject e = Store.load("hrpi_employee", id);
            if (e != null) {
                out.put(((Number) Store.key(id)).longValue(), "1".equals(e.getString("businessstatus")));
            }
        }
        return out;
    }

    /** The orgs a user's data rule on bos_org allows, or all orgs when the user has no rule. */
    private static kd.hr.hbp.common.model.AuthorizedOrgResult userAdminOrgs(Long userId) {
        kd.hr.hbp.common.model.AuthorizedOrgResult result = new kd.hr.hbp.common.model.AuthorizedOrgResult();
        kd.bos.orm.query.QFilter rule = kd.bos.servicehelper.permission.PermissionServiceHelper.getDataRule(userId,
            "bos_org");
        result.setHasAllOrgPerm(rule == null);
        List<Long> orgs = new java.util.ArrayList<>();
        if (rule != null) {
            for (DynamicObject org : kd.bos.host.Query.match("bos_org", new kd.bos.orm.query.QFilter[] {rule})) {
                orgs.add(((Number) org.getPkValue()).longValue());
            }
        }
        result.setHasPermOrgs(orgs);
        return result;
    }
}
