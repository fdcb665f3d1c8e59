package kd.sihc.soecadm.business.domain.appremreg.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;

/**
 * Reads an employee's position relations and the positions of an organization.
 */
public class PersonDomainService {
    /**
     * The employee's current relations in force, each as a map of id, company_id, adminorg_id,
     * apositiontype, position_id, stdposition_id, job_id, postype_id, isprimary, depemp_id and bsed.
     */
    public static List<Map<String, Object>> getListEmpposorgrels(long employeeId) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        for (DynamicObject rel : AppRemHRPIService.getValidBusinessStatusEmpOrgRel(employeeId)) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("id", rel.getLong("id"));
            for (String key : new String[]{"company", "adminorg", "position", "stdposition", "job", "postype", "depemp"}) {
                map.put(key + "_id", rel.get(key + "_id"));
            }
            map.put("apositiontype", rel.getString("apositiontype"));
            map.put("isprimary", rel.getString("isprimary"));
            map.put("bsed", rel.getDate("bsed"));
            list.add(map);
        }
        return list;
    }

    /** The employee of a number whose employment started on the given day; null when none. */
    public DynamicObject queryEmployee(String employeeNumber, Date startDate) {
        for (DynamicObject employee : new HRBaseServiceHelper("hrpi_employee").query("", new QFilter[]{
            new QFilter("empnumber", "=", employeeNumber)})) {
            if (startDate != null && employee.getDate("startdate") != null
                && HRDateTimeUtils.dayEquals(employee.getDate("startdate"), startDate)) {
                return employee;
            }
        }
        return null;
    }

    /** Of the given position types, the enabled ones. */
    public static List<Long> getPosType(List<Long> posTypeIds) {
        DynamicObject[] posTypes = new HRBaseServiceHelper("hbss_postype").query("id", new QFilter[]{
            new QFilter("id", "in", posTypeIds), new QFilter("enable", "=", "1")});
        return Arrays.stream(posTypes).map(posType -> posType.getLong("id")).collect(Collectors.toList());
    }

    /** The boids of the enabled standard positions of an admin organization (given by boid or id). */
    public static List<Long> getStandardPositionIds(Long orgId) {
        QFilter orgFilter = new QFilter("adminorg.boid", "=", orgId).or(new QFilter("adminorg", "=", orgId));
        DynamicObject[] positions = new HRBaseServiceHelper("hbpm_stposition").query("boid", new QFilter[]{
            orgFilter, new QFilter("enable", "=", "1")});
        return Arrays.stream(positions).map(position -> position.getLong("boid")).collect(Collectors.toList());
    }

    /** The ids of the enabled standard positions of the given admin organizations. */
    public static List<Long> getStandardPositionIdsByAdminOrgs(List<Long> adminOrgIds) {
        DynamicObject[] positions = new HRBaseServiceHelper("hbpm_stposition").query("id", new QFilter[]{
            new QFilter("adminorg", "in", adminOrgIds), new QFilter("enable", "=", "1")});
        return Arrays.stream(positions).map(position -> position.getLong("id")).collect(Collectors.toList());
    }
}
