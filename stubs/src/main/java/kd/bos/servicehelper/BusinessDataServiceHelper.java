// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads whole data objects from the stand-in store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }

    /**
     * selectProperties is ignored here: every field of the stored object is loaded, while the
     * platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Query.load(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
        String orderBy) {
        return Query.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(type.getName(), pk);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> all = Query.load(entityName, filters, null);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * No cache is used in this stub: each call reads the store, as loadSingle does.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Store.load(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
        QFilter[] filters) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : Query.load(entityName, filters, null)) {
            m.put(o.getPkValue(), o);
        }
        return m;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(entityName, pk);
            if (o != null) {
                m.put(o.getPkValue(), o);
            }
        }
        return m;
    }
}
