/*
 * Names the check area a multi-person context works on.
 */
package kd.sihc.soecadm.business.application.service.subcheck.list;

import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;

/**
 * 多人核查的领域服务：给出所核查的领域
 */
public interface MultipleService {
    SubCheckAreaEnum getAreaEnum();
}
