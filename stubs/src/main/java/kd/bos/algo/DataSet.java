// Stand-in for the platform class kd.bos.algo.DataSet: rows of named columns in memory, with copy, joins, map, filter, order and group.
package kd.bos.algo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row> {
    private static final String[] COMPARES = {"is not null", "is null", "not in", "not like", "in", "like", ">=", "<=",
        "!=", "<>", "=", ">", "<"};
    private final RowMeta meta;
    private final List<Object[]> data;

    public DataSet(RowMeta meta, List<Object[]> data) {
        this.meta = meta;
        this.data = data;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        for (Object[] v : data) {
            rows.add(new Row(meta, v));
        }
        return rows;
    }

    /**
     * Each call rebuilds the rows from the held list, so this stub lets a set be read any number
     * of times; the platform's DataSet is used up by one pass and must be copied to be read again.
     */
    @Override
    public Iterator<Row> iterator() {
        return rows().iterator();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(data));
    }

    /**
     * This stub makes only left and right joins; the platform's DataSet also joins by a JoinType,
     * which includes inner joins.
     */
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, "left");
    }

    public JoinDataSet rightJoin(DataSet right) {
        return new JoinDataSet(this, right, "right");
    }

    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Row r : rows()) {
            out.add(function.map(r));
        }
        return new DataSet(function.getResultRowMeta(), out);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    /** Sorts by "column [desc]" keys. */
    public DataSet orderBy(String[] keys) {
        List<Object[]> out = new ArrayList<>(data);
        out.sort((x, y) -> {
            for (String k : keys) {
                String[] parts = k.trim().split("\\s+");
                int i = meta.indexOf(parts[0]);
                int c = QFilter.compare(x[i], y[i]);
                if (c != 0) {
                    return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
                }
            }
            return 0;
        });
        return new DataSet(meta, out);
    }

    /** Keeps the rows meeting an expression "column compare value", joined with and/or and brackets. */
    public DataSet filter(String expression) {
        DynamicObjectType type = new DynamicObjectType("dataset");
        for (String n : meta.getFieldNames()) {
            type.registerSimpleProperty(n, Object.class, null);
        }
        QFilter f = parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] v : data) {
            DynamicObject o = new DynamicObject(type);
            String[] names = meta.getFieldNames();
            for (int i = 0; i < names.length; i++) {
                o.getValues().put(names[i], v[i]);
            }
            if (f.test(o)) {
                out.add(v);
            }
        }
        return new DataSet(meta, out);
    }

    private static QFilter parse(String text) {
        String s = text.trim();
        while (s.startsWith("(") && close(s, 0) == s.length() - 1) {
            s = s.substring(1, s.length() - 1).trim();
        }
        List<String> parts = new ArrayList<>();
        List<String> ops = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            depth += c == '(' || c == '[' ? 1 : c == ')' || c == ']' ? -1 : 0;
            for (String op : new String[] {" and ", " or "}) {
                if (depth == 0 && s.regionMatches(true, i, op, 0, op.length())) {
                    parts.add(s.substring(start, i));
                    ops.add(op.trim().toLowerCase(Locale.ROOT));
                    start = i + op.length();
                }
            }
        }
        parts.add(s.substring(start));
        QFilter f = parts.size() == 1 ? atom(parts.get(0).trim()) : parse(parts.get(0));
        for (int i = 1; i < parts.size(); i++) {
            f = "and".equals(ops.get(i - 1)) ? f.and(parse(parts.get(i))) : f.or(parse(parts.get(i)));
        }
        return f;
    }

    private static int close(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            depth += s.charAt(i) == '(' ? 1 : s.charAt(i) == ')' ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static QFilter atom(String s) {
        int sp = s.indexOf(' ');
        String property = s.substring(0, sp);
        String rest = s.substring(sp + 1).trim();
        for (String cp : COMPARES) {
            if (rest.toLowerCase(Locale.ROOT).startsWith(cp)) {
                String v = rest.substring(cp.length()).trim();
                return cp.startsWith("is") ? new QFilter(property, cp) : new QFilter(property, cp, value(v));
            }
        }
        throw new IllegalArgumentException("Cannot read filter " + s);
    }

    private static Object value(String v) {
        if ("null".equals(v)) {
            return null;
        }
        if (v.startsWith("[") && v.endsWith("]")) {
            List<Object> items = new ArrayList<>();
            for (String x : v.substring(1, v.length() - 1).split(",")) {
                if (!x.trim().isEmpty()) {
                    items.add(value(x.trim()));
                }
            }
            return items;
        }
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(v);
        } catch (ParseException e) {
            return v;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] v : data) {
            sb.append('\n').append(Arrays.toString(v));
        }
        return sb.toString();
    }
}
