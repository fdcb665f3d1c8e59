// Stand-in for the product-layer class kd.sihc.soebs.business.domain.bakcadre.HRCSEmployeeDomainService: finds employees (hrpi_employee) in the store.
package kd.sihc.soebs.business.domain.bakcadre;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HRCSEmployeeDomainService {
    /** The employee of a number whose employment started on the given day; null when none. */
    public DynamicObject queryEmployee(String employeeNumber, Date startDate) {
        for (DynamicObject employee : new HRBaseServiceHelper("hrpi_employee").query("", new QFilter[]{
            new QFilter("empnumber", "=", employeeNumber)})) {
            if (employee.getDate("startdate") != null && HRDateTimeUtils.dayEquals(employee.getDate("startdate"), startDate)) {
                return employee;
            }
        }
        return null;
    }
}
