package kd.sihc.soecadm.business.domain.activity;

import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 活动单据领域服务
 */
public class ActivityBillDomainService {

    /**
     * The id, bill number and name of the bills of an entity with the given ids. The name is read where the entity
     * keeps it: the first filled of the bill's name, the person's full name and the appointment person's name.
     */
    public DynamicObject[] findNameNumberData(List<Long> ids, String entityNumber) {
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
        String[] keys = Stream.of("name", "fullname", "appremper.name")
            .filter(key -> properties.containsKey(key.split("\\.")[0])).toArray(String[]::new);
        StringBuilder select = new StringBuilder("id,billno");
        for (int i = 0; i < keys.length; i++) {
            select.append(',').append(keys[i]).append(" name").append(i == 0 ? "" : String.valueOf(i));
        }
        DynamicObjectCollection bills = QueryServiceHelper.query(entityNumber, select.toString(),
            new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject bill : bills) {
            for (int i = 1; i < keys.length && HRStringUtils.isEmpty(bill.getString("name")); i++) {
                bill.set("name", bill.getString("name" + i));
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }
}
