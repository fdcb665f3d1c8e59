package kd.sihc.soecadm.business.domain.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soecadm.dto.OrgProcessDTO;

/**
 * The pre-approval processes persons are in (soecadm_orgprocess): one record per employee and bill that handles
 * him.
 */
public class OrgProcessHandleDomainService {
    private static final HRBaseServiceHelper ORGPROCESS = new HRBaseServiceHelper("soecadm_orgprocess");

    /** For each of the employees in a process, his process records (OrgProcessDTO); employees in none are left out. */
    public Map<Long, Object> getOrgProcessWithEmployees(List<Long> employeeIds) {
        return getOrgProcessWithEmployees(employeeIds, 0L);
    }

    /** As above, leaving out the records of one bill. */
    public Map<Long, Object> getOrgProcessWithEmployees(Collection<Long> employeeIds, long exceptBillId) {
        Map<Long, Object> result = new HashMap<>(16);
        for (DynamicObject record : ORGPROCESS.query("", new QFilter[]{new QFilter("employee", "in", employeeIds),
            new QFilter("billid", "!=", exceptBillId)}, "createtime")) {
            @SuppressWarnings("unchecked")
            List<OrgProcessDTO> list = (List<OrgProcessDTO>) result.computeIfAbsent(record.getLong("employee.id"),
                k -> new ArrayList<OrgProcessDTO>());
            list.add(toDTO(record));
        }
        return result;
    }

    private static OrgProcessDTO toDTO(DynamicObject record) {
        OrgProcessDTO dto = new OrgProcessDTO();
        dto.setBillNumber(record.getString("billnumber"));
        dto.setActivity(record.getString("activity"));
        return dto;
    }

    /** The process records of one employee, as got from getOrgProcessWithEmployees. */
    public List<OrgProcessDTO> getOrgProcessDTOs(List<?> processes) {
        List<OrgProcessDTO> dtos = new ArrayList<>(processes == null ? 0 : processes.size());
        if (processes != null) {
            processes.forEach(process -> dtos.add((OrgProcessDTO) process));
        }
        return dtos;
    }

    /** The text naming the bills of the processes: "activity：bill number", joined by "；". */
    public String getOrgProcessDetail(List<OrgProcessDTO> processes) {
        List<String> texts = new ArrayList<>(processes.size());
        for (OrgProcessDTO dto : processes) {
            texts.add(String.format(ResManager.loadKDString("%1$s：%2$s", "OrgProcessHandleDomainService_0",
                "sihc-soecadm-business"), dto.getActivity(), dto.getBillNumber()));
        }
        return String.join("；", texts);
    }

    /** The same text from stored process records. */
    public String getOrgProcessDetail(DynamicObject[] records) {
        List<OrgProcessDTO> dtos = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            dtos.add(toDTO(record));
        }
        return getOrgProcessDetail(dtos);
    }

    /** Makes the records of a bill: the bill handles these employees now. */
    public void saveOrgProcess(String entity, long billId, String billNumber, String activity,
        Collection<Long> employeeIds) {
        ORGPROCESS.deleteByFilter(new QFilter[]{new QFilter("billid", "=", billId)});
        for (Long employeeId : employeeIds) {
            DynamicObject record = ORGPROCESS.generateEmptyDynamicObject();
            record.set("employee", employeeId);
            record.set("billentity", entity);
            record.set("billid", billId);
            record.set("billnumber", billNumber);
            record.set("activity", activity);
            ORGPROCESS.saveOne(record);
        }
    }
}
