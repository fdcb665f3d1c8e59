// Stand-in for the platform class kd.bos.print.core.data.DataRowSet: one printed row, its fields by key.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;

import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;

public class DataRowSet extends LinkedHashMap<String, Field> {
    private static final long serialVersionUID = 1L;

    public Field getField(String key) {
        return get(key);
    }

    public CollectionField getCollectionField(String key) {
        return (CollectionField) get(key);
    }
}
