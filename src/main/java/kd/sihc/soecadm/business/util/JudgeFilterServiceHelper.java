package kd.sihc.soecadm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Tells whether a data object meets a filter.
 */
public class JudgeFilterServiceHelper {
    public static boolean judgeFilter(DynamicObject dataEntity, QFilter filter) {
        return dataEntity != null && (filter == null || filter.test(dataEntity));
    }
}
