/*
 * Binds the MultipleService contract to the COMVER sub-check area; getAreaEnum is the only member
 * it supplies.
 */
package kd.sihc.soecadm.business.domain.comver;

import kd.sihc.soecadm.business.application.service.subcheck.list.MultipleService;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;

/**
 * 多人信访举报核查
 */
public class ComverMultipleService implements MultipleService {
    @Override
    public SubCheckAreaEnum getAreaEnum() {
        return SubCheckAreaEnum.COMVER;
    }
}
