/*
 * Serves the REPVER area of SubCheckAreaEnum as a MultipleService; getAreaEnum is its only
 * override.
 */
package kd.sihc.soecadm.business.domain.repver;

import kd.sihc.soecadm.business.application.service.subcheck.list.MultipleService;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;

/**
 * 多人个人有关事项报告核查
 */
public class RepverMultipleService implements MultipleService {
    @Override
    public SubCheckAreaEnum getAreaEnum() {
        return SubCheckAreaEnum.REPVER;
    }
}
