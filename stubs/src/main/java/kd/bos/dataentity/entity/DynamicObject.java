// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a data object of a dynamic type, values by property.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (type.getPrimaryKey() != null) {
            set(type.getPrimaryKey().getName(), pk);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private DynamicProperty prop(String name) {
        DynamicProperty p = (DynamicProperty) type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Property " + name + " does not exist in " + type.getName());
        }
        return p;
    }

    /** The referenced basedata of "xxx" for a key "xxx_id", or null when the key is not such a key. */
    private DynamicComplexProperty idRef(String name) {
        if (name.endsWith("_id") && type.getProperty(name) == null) {
            IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof DynamicComplexProperty) {
                return (DynamicComplexProperty) p;
            }
        }
        return null;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicComplexProperty ref = idRef(name);
        if (ref != null) {
            DynamicObject o = (DynamicObject) get(ref);
            return o == null ? 0L : o.getPkValue();
        }
        return get(prop(name));
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty p = (DynamicProperty) property;
        if (!values.containsKey(p.getName())) {
            values.put(p.getName(), p.createValue(this));
        }
        return values.get(p.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public void set(String name, Object value) {
        DynamicComplexProperty ref = idRef(name);
        if (ref != null) {
            set(ref, value);
            return;
        }
        set(prop(name), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        values.put(property.getName(), Store.coerce(this, (DynamicProperty) property, value));
    }

    /** Raw values, as kept by the stand-in store. */
    public Map<String, Object> getValues() {
        return values;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public int getInt(IDataEntityProperty p) {
        return getInt(p.getName());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(toNumber(v).toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return getBoolean(p.getName());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Date getDate(IDataEntityProperty p) {
        return getDate(p.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return getDynamicObject(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    static Number toNumber(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof DynamicObject) {
            return toNumber(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s);
    }

    static boolean isCollection(Object v) {
        return v instanceof Collection || v instanceof Object[];
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
