// Stand-in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel: the data of an open form, firing change events.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    /** What the model tells its form of changes. */
    public interface ChangeListener {
        void beforePropertyChanged(PropertyChangedArgs e);

        void propertyChanged(PropertyChangedArgs e);

        void entryRowAdded(String entryKey, int[] rows);

        void entryRowDeleted(String entryKey, int[] rows);
    }

    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private ChangeListener listener;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored here and the one loaded object, entry rows included, comes back
     * either way, whereas the platform only promises the entry rows when it is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public void createNewData() {
        createNewData(new DynamicObject(type));
    }

    @Override
    public void createNewData(DynamicObject newData) {
        data = newData;
        currentRows.clear();
        dataChanged = false;
    }

    /**
     * Reads from the in-memory Store instead of the database the platform model loads from, and
     * throws IllegalStateException when the key is not stored.
     */
    @Override
    public void load(Object pk) {
        DynamicObject loaded = Store.load(type.getName(), pk);
        if (loaded == null) {
            throw new IllegalStateException("Data " + pk + " of " + type.getName() + " does not exist");
        }
        createNewData(loaded);
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    /** The entry that holds a field, or null for a field of the main entity. */
    private String entryOf(String key) {
        IDataEntityProperty p = property(key);
        if (p.getParent() == type || p.getParent() == null) {
            return null;
        }
        return p.getParent().getName();
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty p = type.findProperty(key);
        if (p == null && key.endsWith("_id")) {
            p = type.findProperty(key.substring(0, key.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("No field " + key + " in form " + type.getName());
        }
        return p;
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r < 0 || r >= rows.size() ? null : rows.get(r);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /**
     * parentRow is ignored, so a sub-entry field is found under the current row of its parent
     * entry, whereas the platform uses parentRow to pick that parent row.
     */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        setValue(key, value, row);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            throw new IndexOutOfBoundsException("No row " + row + " for field " + key);
        }
        IDataEntityProperty p = property(key);
        Object old = owner.get(p);
        Object now = Store.coerce(owner, (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p, value);
        if (same(old, now)) {
            return;
        }
        int r = entryOf(key) == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entryOf(key)) : row;
        PropertyChangedArgs e = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(r, owner, old, now)});
        boolean fire = initDepth == 0 && listener != null;
        if (fire) {
            listener.beforePropertyChanged(e);
        }
        owner.set(p, now);
        IDataEntityProperty rootProp = entryOf(key) == null ? p : type.findProperty(rootEntry(entryOf(key)));
        data.getDataEntityState().setBizChanged(rootProp.getOrdinal(), true);
        if (fire) {
            listener.propertyChanged(e);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(Store.key(a), Store.key(b));
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return false;
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public void initValue(String key, Object value) {
        initValue(key, value, -1);
    }

    @Override
    public void initValue(String key, Object value, int row) {
        beginInit();
        try {
            setValue(key, value, row);
        } finally {
            endInit();
        }
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        IDataEntityProperty p = property(key);
        String target = ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId();
        Object id = null;
        for (DynamicObject s : Store.snapshots(target)) {
            if (Objects.equals(number, s.getString("number"))) {
                id = s.getPkValue();
            }
        }
        setValue(key, id, row);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int limit) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        IDataEntityProperty p = type.findProperty(entryKey);
        if (!(p instanceof DynamicCollectionProperty)) {
            throw new IllegalArgumentException("No entry " + entryKey + " in form " + type.getName());
        }
        if (p.getParent() == type) {
            return data.getDynamicObjectCollection(entryKey);
        }
        // a sub-entry: the rows under the current row of its parent entry
        String parentEntry = p.getParent().getName();
        DynamicObjectCollection parentRows = getEntryEntity(parentEntry);
        int r = getEntryCurrentRowIndex(parentEntry);
        if (r < 0 || r >= parentRows.size()) {
            return new DynamicObjectCollection(
                ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), null);
        }
        return parentRows.get(r).getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        if (r == null) {
            return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
        }
        return r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row);
        int index = rows.size() - 1;
        added(entryKey, new int[] {index});
        return index;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType rowType = rows.getDynamicObjectType();
        rows.add(row, new DynamicObject(rowType));
        added(entryKey, new int[] {row});
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        added(entryKey, indexes);
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = batchCreateNewEntryRow(entryKey, setter.getCount());
        beginInit();
        try {
            for (int i = 0; i < indexes.length; i++) {
                for (Map.Entry<String, Object> v : setter.getRow(i).entrySet()) {
                    DynamicObject row = getEntryEntity(entryKey).get(indexes[i]);
                    if (!entryKey.equals(entryOf(v.getKey())) && row.containsProperty(v.getKey())) {
                        // a field of the row itself that the form's other fields share the key of, as "id"
                        row.set(v.getKey(), v.getValue());
                    } else {
                        setValue(v.getKey(), v.getValue(), indexes[i]);
                    }
                }
            }
        } finally {
            endInit();
        }
        return indexes;
    }

    private void added(String entryKey, int[] indexes) {
        dataChanged = true;
        DynamicObjectCollection all = getEntryEntity(entryKey);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).containsProperty("seq")) {
                all.get(i).set("seq", i + 1); // rows are numbered from 1, as the grid shows them
            }
        }
        if (indexes.length > 0) {
            currentRows.put(entryKey, indexes[indexes.length - 1]);
        }
        if (initDepth == 0 && listener != null) {
            listener.entryRowAdded(entryKey, indexes);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < all.size()) {
                all.remove(sorted[i]);
            }
        }
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).containsProperty("seq")) {
                all.get(i).set("seq", i + 1); // the rows left are numbered again without gaps
            }
        }
        currentRows.remove(entryKey);
        dataChanged = true;
        if (initDepth == 0 && listener != null) {
            listener.entryRowDeleted(entryKey, sorted);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    /**
     * An empty body: nothing is written to a page cache, unlike the platform, which saves the
     * model's data there.
     */
    @Override
    public void updateCache() {
    }

    /**
     * An empty body as well: the rows are not written to any page cache, which the platform does.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged || data != null && data.getDataEntityState().isBizChanged();
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed && data != null) {
            data.getDataEntityState().clearBizChanged();
        }
    }

    /** The entry of the main entity that holds an entry or sub-entry. */
    private String rootEntry(String entry) {
        IDataEntityProperty p = type.findProperty(entry);
        return p.getParent() == type ? entry : rootEntry(p.getParent().getName());
    }

    @Override
    public String getChangeDesc() {
        return getDataChanged() ? type.getDisplayName().getLocaleValue() : "";
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isInitialized() {
        return initDepth == 0;
    }
}
