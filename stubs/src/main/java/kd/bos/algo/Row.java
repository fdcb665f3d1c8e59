// Stand-in for the platform class kd.bos.algo.Row: one row of a DataSet, read by index or column name.
package kd.bos.algo;

import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int i = meta.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("No column " + name);
        }
        return values[i];
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
