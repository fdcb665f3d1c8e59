// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRBaseServiceHelper: query, load and save of one entity on the stand-in store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityName);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /**
     * The selectFields argument is ignored here: each object comes back whole, while the
     * platform's query loads only the listed fields, so a field left out of selectFields can still
     * be read against this stub.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Query.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, Object[] pks) {
        return query(selectFields, new QFilter[] {new QFilter("id", "in", pks)});
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters, null);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] all = query(selectFields, filters);
        return all.length == 0 ? null : all[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[] {filter});
    }

    /**
     * The selectFields argument is ignored here as well, so the whole stored object is loaded.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Query.query(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Query.query(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[] {filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[] {filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> all = Query.load(entityName, filters, null);
        return all.isEmpty() ? null : all.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Query.load(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter filter) {
        return loadDynamicObjectArray(new QFilter[] {filter});
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", pks)});
    }

    /**
     * The selectFields argument is ignored, and whole objects are loaded, unlike the platform's
     * load of only the listed fields.
     */
    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public boolean isExists(QFilter[] filters) {
        return !Query.match(entityName, filters).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] {filter});
    }

    public boolean isExists(Object pk) {
        return Store.snapshotOf(entityName, pk) != null;
    }

    public int count(String entity, QFilter[] filters) {
        return Query.match(entity, filters).size();
    }

    public Object saveOne(DynamicObject object) {
        return Store.save(object);
    }

    public Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = Store.save(objects[i]);
        }
        return pks;
    }

    public void updateOne(DynamicObject object) {
        Store.save(object);
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public int deleteByFilter(QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    public void delete(Object pk) {
        Store.delete(entityName, pk);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityName, pk);
        }
    }

    /** The selected fields of the objects meeting the filters, as a DataSet with the fields' aliases as columns. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        java.util.Map<String, String> fields = Query.fields(selectFields);
        java.util.List<String> aliases = new java.util.ArrayList<>(fields.keySet());
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        for (DynamicObject o : Query.query(entityName, selectFields, filters, null, 0)) {
            Object[] v = new Object[aliases.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = o.get(aliases.get(i));
                // the id of an empty basedata reads as 0, as the platform's ORM gives it
                if (v[i] == null && fields.get(aliases.get(i)).endsWith(".id")) {
                    v[i] = 0L;
                }
            }
            rows.add(v);
        }
        return new kd.bos.algo.DataSet(new kd.bos.algo.RowMeta(aliases.toArray(new String[0])), rows);
    }
}
