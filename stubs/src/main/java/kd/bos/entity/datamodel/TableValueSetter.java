// Stand-in for the platform class kd.bos.entity.datamodel.TableValueSetter: values of several new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            this.fields.add(f);
        }
    }

    public void addField(String field) {
        fields.add(field);
    }

    /** Adds the field if new, and gives its next rows the values, in order. */
    public TableValueSetter addField(String field, Object... values) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        int next = 0;
        while (next < rows.size() && rows.get(next).containsKey(field)) {
            next++;
        }
        for (Object v : values) {
            set(field, v, next++);
        }
        return this;
    }

    public void addRow(Object... values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    public void set(String field, Object value, int rowIndex) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        while (rows.size() <= rowIndex) {
            rows.add(new HashMap<>());
        }
        rows.get(rowIndex).put(field, value);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int index) {
        return rows.get(index);
    }
}
