/*
 * Turns AppRemAffairs objects into new soecadm_appremaffairs bills and saves them in one batch,
 * and loads bills by filters the caller gives. Both methods use one static helper bound to that
 * entity.
 */
package kd.sihc.soecadm.business.domain.personnelaffairs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.domain.personnelaffairs.dto.AppRemAffairs;

/**
 * Keeps the appointment and removal affairs (soecadm_appremaffairs).
 */
public class AppRemAffairsService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soecadm_appremaffairs");

    /**
     * Builds one empty bill per list item, in list order, so the returned array lines up index for
     * index with affairsList. An empty list still calls save, with an empty array.
     */
    public DynamicObject[] saveBills(List<AppRemAffairs> affairsList) {
        DynamicObject[] bills = new DynamicObject[affairsList.size()];
        for (int i = 0; i < bills.length; i++) {
            AppRemAffairs affairs = affairsList.get(i);
            DynamicObject bill = HELPER.generateEmptyDynamicObject();
            bill.set("appremreg", affairs.getAppRemRegId());
            bill.set("employee", affairs.getEmployeeId());
            bill.set("affairstype", affairs.getAffairsType());
            bill.set("company", affairs.getCompany());
            // The org value goes to the adminorg column.
            bill.set("adminorg", affairs.getOrg());
            bill.set("postpattern", affairs.getPostPattern());
            bill.set("position", affairs.getPosition());
            bill.set("stdposition", affairs.getStdPosition());
            bill.set("job", affairs.getJob());
            bill.set("postype", affairs.getPosType());
            // mainPost is a string and is stored in isprimary without conversion.
            bill.set("isprimary", affairs.getMainPost());
            bill.set("empposorgrelid", affairs.getEmpPosOrgRelId());
            bill.set("effectdate", affairs.getEffectDate());
            bills[i] = bill;
        }
        // All bills are saved in one call after the loop, and the same objects are returned to the
        // caller.
        HELPER.save(bills);
        return bills;
    }

    public DynamicObject[] queryBills(QFilter[] filters) {
        return HELPER.loadDynamicObjectArray(filters);
    }
}
