// Stand-in for the platform class kd.bos.algo.GroupbyDataSet: groups a DataSet's rows by columns with aggregates.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> maxFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /**
     * Max is the only aggregate in this stub; the platform's GroupbyDataSet also offers sum,
     * count, min and others.
     */
    public GroupbyDataSet max(String field) {
        maxFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row r : source.rows()) {
            List<Object> k = new ArrayList<>();
            for (String key : keys) {
                k.add(r.get(key));
            }
            Object[] acc = groups.computeIfAbsent(k, x -> new Object[keys.length + maxFields.size()]);
            for (int i = 0; i < keys.length; i++) {
                acc[i] = k.get(i);
            }
            for (int i = 0; i < maxFields.size(); i++) {
                Object v = r.get(maxFields.get(i));
                Object cur = acc[keys.length + i];
                if (v != null && (cur == null || QFilter.compare(v, cur) > 0)) {
                    acc[keys.length + i] = v;
                }
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(keys));
        names.addAll(maxFields);
        return new DataSet(new RowMeta(names.toArray(new String[0])), new ArrayList<>(groups.values()));
    }
}
