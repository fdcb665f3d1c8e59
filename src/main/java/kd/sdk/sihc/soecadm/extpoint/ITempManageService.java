package kd.sdk.sihc.soecadm.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point: the data a dispatch template (preview, content check, word file) is filled with.
 */
public interface ITempManageService {
    /** The data to fill the template with; an empty map keeps the standard data. */
    Map<String, Object> changeBizParam(Map<String, Object> bizParam, DynamicObject dispBatch);
}
