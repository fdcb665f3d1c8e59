// Stand-in for the product-layer class kd.sihc.soebs.business.domain.repository.common.CommonRepository: loads objects of a form by id.
package kd.sihc.soebs.business.domain.repository.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CommonRepository {
    public static List<DynamicObject> selectByIdList(List<Long> ids, String formId) {
        List<DynamicObject> list = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject o = Store.load(formId, id);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }
}
