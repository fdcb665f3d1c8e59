/*
 * Tells the subcheck list that this multiple-person service serves the SOLVER area.
 */
package kd.sihc.soecadm.business.domain.solver;

import kd.sihc.soecadm.business.application.service.subcheck.list.MultipleService;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;

/**
 * 多人征求意见
 */
public class SolverMultipleService implements MultipleService {
    @Override
    public SubCheckAreaEnum getAreaEnum() {
        return SubCheckAreaEnum.SOLVER;
    }
}
