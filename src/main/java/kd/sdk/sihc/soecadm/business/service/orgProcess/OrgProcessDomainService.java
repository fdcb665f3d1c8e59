package kd.sdk.sihc.soecadm.business.service.orgProcess;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The process records (soecadm_orgprocess) that bear on a bill's person.
 */
public class OrgProcessDomainService {
    /** The records of the employee's other bills, the bill of the given form and id left out. */
    public DynamicObject[] getOrgProcessData(String billEntity, Long billId, Long employeeId) {
        DynamicObject[] records = new HRBaseServiceHelper("soecadm_orgprocess").query("", new QFilter[]{
            new QFilter("employee", "=", employeeId)}, "createtime");
        return java.util.Arrays.stream(records).filter(record -> !(billEntity.equals(record.getString("billentity"))
            && billId == record.getLong("billid"))).toArray(DynamicObject[]::new);
    }
}
