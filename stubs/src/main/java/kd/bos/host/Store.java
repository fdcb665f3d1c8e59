// Stand-in host: the one in-memory store of the JVM, by entity, with the value coercions of the platform's data objects.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;

/**
 * Keeps every entity's objects in static in-memory maps for the life of the JVM, not in a database
 * as the platform's ORM does, so data stays until clear or restore empties or replaces it. save
 * fills missing ids and seq numbers and empty create and modify times, then stores a snapshot with
 * basedata reduced to primary keys. load and loadAll rebuild working copies, loading referenced
 * basedata from the store down to LOAD_DEPTH levels and leaving deeper ones as id-only shells,
 * which coerce loads when such a shell is set.
 */
public final class Store {
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new HashMap<>();
    private static final int LOAD_DEPTH = 3;

    private Store() {
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Primary keys are kept as Long where they are numbers. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    static boolean emptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(Metadata.form(entity).getType());
    }

    /** Saves a copy of the object (new ids for the object and its rows), and returns its primary key. */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        for (String time : new String[] {"createtime", "modifytime"}) {
            if (obj.containsProperty(time) && obj.get(time) == null) {
                obj.set(time, now());
            }
        }
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), snapshot(obj));
        obj.getDataEntityState().setFromDatabase(true);
        return obj.getPkValue();
    }

    private static void assignIds(DynamicObject obj) {
        IDataEntityProperty pk = obj.getDataEntityType().getPrimaryKey();
        if (pk != null && emptyPk(obj.get(pk))) {
            obj.set(pk, pk.getPropertyType() == String.class ? String.valueOf(ID.genLongId()) : ID.genLongId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int seq = 1;
                // rows are kept in their seq order; rows not numbered yet stay last
                ((DynamicObjectCollection) obj.get(p)).sort(java.util.Comparator.comparingInt(
                    r -> r.containsProperty("seq") && r.getInt("seq") > 0 ? r.getInt("seq") : Integer.MAX_VALUE));
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p)) {
                    assignIds(row);
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                }
            }
        }
    }

    /** The stored form: basedata kept as their primary keys. */
    private static DynamicObject snapshot(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p);
            if (p instanceof DynamicComplexProperty) {
                v = v == null ? null : key(((DynamicObject) v).getPkValue());
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(p);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(snapshot(row));
                }
                continue;
            } else if (v instanceof LocaleString) {
                v = LocaleString.fromMap((LocaleString) v);
            }
            copy.getValues().put(p.getName(), v);
        }
        return copy;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject s = snapshotOf(entity, pk);
        return s == null ? null : materialize(s, 0);
    }

    private static long lastTime;

    /** The time of a save: later saves get later times, even within one millisecond. */
    public static synchronized java.util.Date now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return new java.util.Date(lastTime);
    }

    /** The entity whose data a form shows: its own, or the one its metadata names. */
    static String entityOf(String formId) {
        return formId != null && Metadata.exists(formId) ? Metadata.form(formId).getType().getName() : formId;
    }

    /** The stored form, for filters; null when absent. */
    public static synchronized DynamicObject snapshotOf(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> t = DATA.get(entityOf(entity));
        return t == null ? null : t.get(key(pk));
    }

    public static synchronized List<DynamicObject> snapshots(String entity) {
        LinkedHashMap<Object, DynamicObject> t = DATA.get(entityOf(entity));
        return t == null ? Collections.emptyList() : new ArrayList<>(t.values());
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> all = new ArrayList<>();
        for (DynamicObject s : snapshots(entity)) {
            all.add(materialize(s, 0));
        }
        return all;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> t = DATA.get(entityOf(entity));
        return t != null && t.remove(key(pk)) != null;
    }

    /** A working copy of a stored object, its basedata loaded from the store. */
    static DynamicObject materialize(DynamicObject s, int depth) {
        DynamicObject o = new DynamicObject(s.getDataEntityType());
        for (IDataEntityProperty p : s.getDataEntityType().getProperties()) {
            Object v = s.get(p);
            if (p instanceof DynamicComplexProperty) {
                v = v == null ? null : reference((DynamicComplexProperty) p, v, depth + 1);
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) o.get(p);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(materialize(row, depth));
                }
                continue;
            } else if (v instanceof LocaleString) {
                v = LocaleString.fromMap((LocaleString) v);
            }
            o.getValues().put(p.getName(), v);
        }
        o.getDataEntityState().setFromDatabase(true);
        return o;
    }

    private static DynamicObject reference(DynamicComplexProperty p, Object pk, int depth) {
        String target = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : p.getComplexType().getName();
        DynamicObject s = snapshotOf(target, pk);
        if (s != null && depth <= LOAD_DEPTH) {
            return materialize(s, depth);
        }
        DynamicObject shell = new DynamicObject(p.getComplexType());
        shell.set("id", pk);
        return shell;
    }

    /** The value a property takes when set, converted as the platform converts it. */
    public static Object coerce(DynamicObject owner, DynamicProperty p, Object v) {
        if (p instanceof DynamicComplexProperty) {
            if (v instanceof DynamicObject && ((DynamicObject) v).getValues().size() == 1
                && ((DynamicObject) v).getValues().containsKey("id") && !emptyPk(((DynamicObject) v).getPkValue())) {
                // a reference loaded deeper than the load depth holds only its id: load it now
                return reference((DynamicComplexProperty) p, key(((DynamicObject) v).getPkValue()), 1);
            }
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            if (emptyPk(v)) {
                return null;
            }
            return reference((DynamicComplexProperty) p, key(v), 1);
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) p.createValue(owner);
            if (v == null || v == owner.getValues().get(p.getName())) {
                return v == null ? rows : v;
            }
            for (Object item : v instanceof Object[] ? Arrays.asList((Object[]) v) : (Collection<?>) v) {
                if (p instanceof MulBasedataProp && !(item instanceof DynamicObject
                    && ((DynamicObject) item).containsProperty("fbasedataid"))) {
                    rows.addNew().set("fbasedataid", item);
                } else {
                    rows.add((DynamicObject) item);
                }
            }
            return rows;
        }
        Class<?> t = p.getPropertyType();
        if (t == Boolean.class && v == null) {
            return Boolean.FALSE; // a cleared check box is unticked
        }
        if (v == null && (t == Integer.class || t == BigDecimal.class)) {
            return t == Integer.class ? (Object) 0 : BigDecimal.ZERO; // a cleared number field holds 0
        }
        if (t == LocaleString.class && v instanceof LocaleString && !(v instanceof kd.bos.dataentity.entity.OrmLocaleValue)) {
            return LocaleString.fromMap((LocaleString) v);
        }
        if (v == null || t == Object.class || t.isInstance(v)) {
            return v;
        }
        if (t == String.class) {
            return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
        }
        if (t == LocaleString.class) {
            return new kd.bos.dataentity.entity.OrmLocaleValue(v.toString());
        }
        if (t == Long.class) {
            return number(v).longValue();
        }
        if (t == Integer.class) {
            return number(v).intValue();
        }
        if (t == BigDecimal.class) {
            return new BigDecimal(number(v).toString());
        }
        if (t == Boolean.class) {
            return v instanceof Number ? ((Number) v).intValue() != 0
                : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (t == Date.class && "".equals(v)) {
            return null;
        }
        if (t == Date.class && v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static Number number(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof DynamicObject) {
            return number(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s);
    }

    /**
     * The values at a dotted path (through basedata and entries) of a stored or working object.
     * Rows of entries named in bound stand for their whole entry.
     */
    public static List<Object> values(DynamicObject root, String path, Map<String, DynamicObject> bound) {
        List<Object> cur = new ArrayList<>();
        cur.add(root);
        String[] steps = path.trim().split("\\.");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (!(o instanceof DynamicObject)) {
                    if (o != null && "id".equalsIgnoreCase(step)) {
                        next.add(o);
                    }
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                IDataEntityProperty p = d.getDataEntityType().getProperty(step);
                if (p == null && step.endsWith("_id")) {
                    p = d.getDataEntityType().getProperty(step.substring(0, step.length() - 3));
                    if (p instanceof DynamicComplexProperty) {
                        next.add(refKey(d.get(p)));
                    }
                    continue;
                }
                if (p == null) {
                    throw new IllegalArgumentException("No field " + step + " in " + d.getDataEntityType().getName()
                        + " (path " + path + ")");
                }
                Object v = d.get(p);
                if (p instanceof DynamicCollectionProperty) {
                    if (bound != null && bound.containsKey(p.getName())) {
                        next.add(bound.get(p.getName()));
                    } else {
                        next.addAll((DynamicObjectCollection) v);
                    }
                } else if (p instanceof DynamicComplexProperty) {
                    next.add(i == steps.length - 1 ? refKey(v) : resolve((DynamicComplexProperty) p, v));
                } else {
                    next.add(v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
                }
            }
            cur = next;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : cur) {
            out.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        return out;
    }

    private static Object refKey(Object v) {
        if (v instanceof DynamicObject) {
            return key(((DynamicObject) v).getPkValue());
        }
        return v == null ? 0L : v;
    }

    private static DynamicObject resolve(DynamicComplexProperty p, Object v) {
        if (v == null || v instanceof DynamicObject && !emptyPk(((DynamicObject) v).getPkValue())
            && !(p instanceof BasedataProp)) {
            return (DynamicObject) v;
        }
        Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if (p instanceof BasedataProp) {
            DynamicObject s = snapshotOf(((BasedataProp) p).getBaseEntityId(), pk);
            if (s != null) {
                return s;
            }
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The entry named by the first step of a path, when that step is an entry of the type. */
    public static String entryOf(DynamicObjectType type, String path) {
        IDataEntityProperty p = type.getProperty(path.trim().split("\\.")[0]);
        return p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp) ? p.getName() : null;
    }

    /** A deep working copy of an object, with its own rows. */
    public static DynamicObject copy(DynamicObject obj) {
        return materialize(snapshot(obj), 0);
    }

    /** A checkpoint of every table (stored objects are replaced, never changed, on save), for a rollback. */
    public static synchronized Map<String, LinkedHashMap<Object, DynamicObject>> checkpoint() {
        Map<String, LinkedHashMap<Object, DynamicObject>> cp = new HashMap<>();
        DATA.forEach((k, v) -> cp.put(k, new LinkedHashMap<>(v)));
        return cp;
    }

    /** Puts every table back as it was at the checkpoint. */
    public static synchronized void restore(Map<String, LinkedHashMap<Object, DynamicObject>> cp) {
        DATA.clear();
        cp.forEach((k, v) -> DATA.put(k, new LinkedHashMap<>(v)));
    }

    public static Map<String, Integer> counts() {
        Map<String, Integer> m = new LinkedHashMap<>();
        DATA.forEach((k, v) -> m.put(k, v.size()));
        return m;
    }
}
