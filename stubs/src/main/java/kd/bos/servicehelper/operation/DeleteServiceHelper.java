// Stand-in for the platform class kd.bos.servicehelper.operation.DeleteServiceHelper: removes data objects from the stand-in store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject s : Query.match(entityName, filters)) {
            n += Store.delete(entityName, s.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
