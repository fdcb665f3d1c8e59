// Stand-in for the product-layer class kd.sihc.soebs.business.domain.service.impl.CommonDomainServiceImpl: saves new objects in the store.
package kd.sihc.soebs.business.domain.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.sihc.soebs.business.domain.service.ICommonDomainService;

public class CommonDomainServiceImpl implements ICommonDomainService {
    @Override
    public void insertDynamicObject(List<DynamicObject> objects, String formId) {
        objects.forEach(Store::save);
    }
}
