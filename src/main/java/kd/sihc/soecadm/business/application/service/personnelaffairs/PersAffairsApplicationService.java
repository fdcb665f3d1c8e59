package kd.sihc.soecadm.business.application.service.personnelaffairs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.domain.personnelaffairs.personChange.PerChgResDto;

/**
 * Tells the personnel side of the affairs a registration brought about.
 */
public class PersAffairsApplicationService {
    /**
     * Marks each affairs bill as noticed ("1"); an affairs bill whose employee is no longer in
     * service is refused.
     */
    public List<PerChgResDto> personChangeNotice(DynamicObject[] affairsBills) {
        List<PerChgResDto> results = new ArrayList<>(affairsBills.length);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("soecadm_appremaffairs");
        for (DynamicObject bill : affairsBills) {
            DynamicObject employee = bill.getDynamicObject("employee");
            if (employee == null || !"1".equals(employee.getString("businessstatus"))) {
                results.add(new PerChgResDto(false, ResManager.loadKDString(
                    "人员不在职，无法通知人员异动。", "PersAffairsApplicationService_0", "sihc-soecadm-business")));
                continue;
            }
            bill.set("noticestatus", "1");
            helper.updateOne(bill);
            results.add(new PerChgResDto(true, null));
        }
        return results;
    }
}
