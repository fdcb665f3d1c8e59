package kd.sihc.soecadm.business.application.service.appremcoll;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soecadm.business.domain.appremcoll.bo.AppRemCollEffectDateRange;

/**
 * 任免协作单应用服务
 */
public interface AppRemCollApplicationService {
    /** For each bill, the range its effect date may take. */
    List<AppRemCollEffectDateRange> getEffectDateRange(DynamicObject[] appRemColls);

    /** By bill id, whether the bill needs a temporary (held) post. */
    Map<Long, Boolean> isNeedTempPosition(DynamicObject[] appRemColls);
}
