/*
 * Loaders that read bills of any entity the caller names, by one id, by an id list or by a single
 * filter, through BusinessDataServiceHelper.
 */
package kd.sihc.soecadm.business.domain.repository.common;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按id读取任一实体的单据
 */
public class CommonRepository {
    public static DynamicObject selectById(Long id, String entityName) {
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    public static List<DynamicObject> selectByIdList(List<Long> idList, String entityName) {
        // Arrays.asList gives a fixed-size list backed by the loaded array, so callers cannot add
        // or remove items.
        return Arrays.asList(BusinessDataServiceHelper.load(entityName, "",
                new QFilter[] {new QFilter("id", "in", idList)}));
    }

    /** The first object of the entity meeting the filter, with the given fields; null when none. */
    public static DynamicObject selectByFilter(String selectFields, QFilter filter, String entityName) {
        // Only selectFields are loaded, so other fields of the result are not filled.
        return BusinessDataServiceHelper.loadSingle(entityName, selectFields, new QFilter[] {filter});
    }
}
