package kd.sihc.soecadm.business.domain.activity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 活动单据领域服务
 */
public class ActivityBillDomainService {

    /** The id, bill number and name of the bills of an entity with the given ids. */
    public DynamicObject[] findNameNumberData(List<Long> ids, String entityNumber) {
        return QueryServiceHelper.query(entityNumber, "id,billno,name", new QFilter[] {new QFilter("id", "in", ids)})
            .toArray(new DynamicObject[0]);
    }
}
