package kd.sdk.sihc.soecadm.extpoint.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soecadm.extpoint.ITempManageService;

/**
 * The standard product changes nothing: the standard data stays.
 */
public class TempManageServiceImpl implements ITempManageService {
    @Override
    public Map<String, Object> changeBizParam(Map<String, Object> bizParam, DynamicObject dispBatch) {
        return new HashMap<>(0);
    }
}
