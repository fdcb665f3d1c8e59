// Stand-in for the platform class kd.bos.dataentity.entity.DataEntityState: whether an object came from the store, and changed properties.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;
    private final BitSet bizChanged = new BitSet();
    private transient List<IDataEntityProperty> changedProperties = new ArrayList<>();

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }

    /** Whether any property changed since the data was loaded or created. */
    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    public void clearBizChanged() {
        bizChanged.clear();
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        return changedProperties;
    }
}
