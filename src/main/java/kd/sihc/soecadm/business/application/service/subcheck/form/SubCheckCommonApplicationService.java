package kd.sihc.soecadm.business.application.service.subcheck.form;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;

/**
 * 凡提必核各核查领域的公共信息
 */
public class SubCheckCommonApplicationService {
    /**
     * 领域标识与核查单据，附件随之带到考察记录的“领域标识 + attachment”附件面板
     */
    public static final Map<String, String> IMMUTABLE_MAP;

    static {
        Map<String, String> map = new LinkedHashMap<>(8);
        for (SubCheckAreaEnum area : SubCheckAreaEnum.values()) {
            map.put(area.getAreaKey(), area.getEntityName());
        }
        IMMUTABLE_MAP = Collections.unmodifiableMap(map);
    }
}
