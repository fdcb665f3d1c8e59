package kd.sihc.soecadm.business.domain.activity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 活动单据领域服务
 */
public class ActivityBillDomainService {

    /**
     * The id, bill number and name of the bills of an entity with the given ids. The name is read where the entity
     * keeps it: the person's full name, else the bill's name, else the name of the appointment person.
     */
    public DynamicObject[] findNameNumberData(List<Long> ids, String entityNumber) {
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
        String name = properties.containsKey("fullname") ? "fullname name"
            : properties.containsKey("name") ? "name" : "appremper.name name";
        return QueryServiceHelper.query(entityNumber, "id,billno," + name, new QFilter[] {new QFilter("id", "in", ids)})
            .toArray(new DynamicObject[0]);
    }
}
