package kd.sihc.soecadm.business.domain.conf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免事务配置（只有一份）
 */
public class AppRemAffairsConfigService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("soecadm_appremaffirsconf");

    /** The stored affairs configuration, or null when none has been saved yet. */
    public DynamicObject getConfig() {
        DynamicObject[] configs = helper.loadDynamicObjectArray(new QFilter[0]);
        return configs.length == 0 ? null : configs[0];
    }
}
