// Stand-in for the product-layer interface kd.sihc.soebs.business.domain.service.ICommonDomainService: writes new objects of a form.
package kd.sihc.soebs.business.domain.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICommonDomainService {
    void insertDynamicObject(List<DynamicObject> objects, String formId);
}
