package kd.sihc.soecadm.business.application.service.appremreg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.common.dto.appremreg.PositionInfo;

/**
 * Changes to registrations and what hangs on them.
 */
public class AppRemRegApplicationService {
    /** Removes the affairs generated for a registration. */
    public void deleteAppRemInfo(Long appRemRegId) {
        new HRBaseServiceHelper("soecadm_appremaffairs").deleteByFilter(new QFilter[]{new QFilter("appremreg", "=", appRemRegId)});
    }

    /** Keeps the confirmed transfer on the registration, which is then no longer waiting for it ("B"). */
    public void updateAppRemMobInfo(PositionInfo positionInfo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("soecadm_appremreg");
        DynamicObject appRemReg = helper.loadSingle(positionInfo.getAppRemRegId());
        appRemReg.set("pcompany", positionInfo.getCompany());
        appRemReg.set("porg", positionInfo.getOrg());
        appRemReg.set("ppostpattern", positionInfo.getPostPattern());
        appRemReg.set("pjob", positionInfo.getJob());
        appRemReg.set("pposition", positionInfo.getPosition());
        appRemReg.set("pstposition", positionInfo.getStPosition());
        appRemReg.set("realmovedate", positionInfo.getActTranDate());
        appRemReg.set("mjobgrade", positionInfo.getJobGrade());
        appRemReg.set("mjoblevel", positionInfo.getJobLevel());
        appRemReg.set("mcadrecategory", positionInfo.getCadreCategory());
        appRemReg.set("movestatus", "B");
        helper.updateOne(appRemReg);
    }
}
