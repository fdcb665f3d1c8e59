/*
 * Binds the MultipleService contract to the ARCVER sub-check area; getAreaEnum is the only member
 * it supplies.
 */
package kd.sihc.soecadm.business.domain.arcver;

import kd.sihc.soecadm.business.application.service.subcheck.list.MultipleService;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;

/**
 * 多人档案核查
 */
public class ArcverMultipleService implements MultipleService {
    @Override
    public SubCheckAreaEnum getAreaEnum() {
        return SubCheckAreaEnum.ARCVER;
    }
}
