// Stand-in host: runs a query of selected fields, filters and order on the store, as the platform's query services do.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries by scanning the in-memory Store snapshots of an entity, where the platform's
 * query services read a database. query expands the first entry that a selected field starts with,
 * or failing that the first a filter names, and tests the filters once per entry row, an empty
 * entry counting as one blank row. It then sorts the hits, cuts them to top when top is above 0,
 * and fills one row per hit whose properties are the aliases, each holding the first value found
 * at its path. load returns working copies of the matching objects in order.
 */
public final class Query {
    private Query() {
    }

    /** Selected fields as alias to path: "a.b c" and "a.b as c" give alias c. */
    public static Map<String, String> fields(String selectFields) {
        Map<String, String> m = new LinkedHashMap<>();
        if (selectFields == null) {
            return m;
        }
        for (String f : selectFields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+(?i:as\\s+)?");
            m.put(parts.length > 1 ? parts[parts.length - 1] : parts[0], parts[0]);
        }
        return m;
    }

    /** The stored objects of an entity that meet every filter. */
    public static List<DynamicObject> match(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject s : Store.snapshots(entity)) {
            if (test(s, filters, null)) {
                out.add(s);
            }
        }
        return out;
    }

    static boolean test(DynamicObject s, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(s, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
        int top) {
        Map<String, String> fields = fields(selectFields);
        DynamicObjectType main = Metadata.form(entity).getType();
        String entry = null;
        for (String path : fields.values()) {
            entry = entry == null ? Store.entryOf(main, path) : entry;
        }
        if (entry == null && filters != null) {
            for (QFilter f : filters) {
                for (String path : f == null ? Collections.<String>emptyList() : f.properties()) {
                    entry = entry == null ? Store.entryOf(main, path) : entry;
                }
            }
        }
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject s : Store.snapshots(entity)) {
            if (entry == null) {
                if (test(s, filters, null)) {
                    hits.add(new Object[] {s, null});
                }
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>(s.getDynamicObjectCollection(entry));
            if (rows.isEmpty()) {
                DynamicCollectionProperty p = (DynamicCollectionProperty) main.getProperty(entry);
                rows.add(new DynamicObject(p.getDynamicCollectionItemPropertyType()));
            }
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> bound = Collections.singletonMap(entry, row);
                if (test(s, filters, bound)) {
                    hits.add(new Object[] {s, bound});
                }
            }
        }
        sort(hits, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String alias : fields.keySet()) {
            rowType.registerSimpleProperty(alias, Object.class, null);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] hit : hits) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (Map.Entry<String, String> f : fields.entrySet()) {
                row.getValues().put(f.getKey(), first(hit, f.getValue()));
            }
            result.add(row);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object first(Object[] hit, String path) {
        List<Object> vals = Store.values((DynamicObject) hit[0], path, (Map<String, DynamicObject>) hit[1]);
        return vals.isEmpty() ? null : vals.get(0);
    }

    /** Sorts by "a desc, b" on the stored objects. */
    public static void sort(List<Object[]> hits, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] keys = orderBy.split(",");
        hits.sort((x, y) -> {
            for (String k : keys) {
                String[] parts = k.trim().split("\\s+");
                int c = QFilter.compare(first(x, parts[0]), first(y, parts[0]));
                if (c != 0) {
                    return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    /** Working copies of the stored objects that meet the filters, in order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject s : match(entity, filters)) {
            hits.add(new Object[] {s, null});
        }
        sort(hits, orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (Object[] h : hits) {
            out.add(Store.load(entity, ((DynamicObject) h[0]).getPkValue()));
        }
        return out;
    }
}
