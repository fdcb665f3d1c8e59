// Stand-in for the platform class kd.bos.orm.query.QFilter: a filter condition with and/or nests, evaluated on stored objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.host.Store;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();
    private boolean valueIsProperty;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** With valueIsProperty, the value names another property of the same object to compare with. */
    public QFilter(String property, String cp, Object value, boolean valueIsProperty) {
        this(property, cp, value);
        this.valueIsProperty = valueIsProperty;
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            if (includeChildren) {
                all.addAll(n.getFilter().getNests(true));
            }
        }
        return all;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter as Base64 text (Java serialization). */
    public String toSerializedString() {
        try (java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream o = new java.io.ObjectOutputStream(b)) {
            o.writeObject(this);
            o.flush();
            return java.util.Base64.getEncoder().encodeToString(b.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The filter that toSerializedString gave. */
    public static QFilter fromSerializedString(String text) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
            new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value, valueIsProperty);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    /** Every property path the filter reads. */
    public List<String> properties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (QFilterNest n : nests) {
            all.addAll(n.filter.properties());
        }
        return all;
    }

    public boolean test(DynamicObject obj) {
        return test(obj, null);
    }

    /** True when the object meets the filter; rows of entries in bound stand for their entry. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean r = testSelf(obj, bound);
        for (QFilterNest n : nests) {
            r = "and".equals(n.op) ? r && n.filter.test(obj, bound) : r || n.filter.test(obj, bound);
        }
        return r;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> bound) {
        if (valueIsProperty) {
            List<Object> other = Store.values(obj, (String) value, bound);
            return new QFilter(property, cp, other.isEmpty() ? null : other.get(0)).testSelf(obj, bound);
        }
        if ("1".equals(property) || "0".equals(property)) {
            return compare(property, value) == 0 == "=".equals(cp);
        }
        List<Object> vals = Store.values(obj, property, bound);
        if (vals.isEmpty()) {
            vals.add(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp);
        // a positive compare holds when one value meets it, a negative one (!=, not in, ...) when every value does
        for (Object v : vals) {
            boolean m = match(v);
            if (!negative && m) {
                return true;
            }
            if (negative && !m) {
                return false;
            }
        }
        return negative;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=":
                return compare(v, value) == 0;
            case "!=":
            case "<>":
                return compare(v, value) != 0;
            case ">":
                return compare(v, value) > 0;
            case ">=":
                return compare(v, value) >= 0;
            case "<":
                return compare(v, value) < 0;
            case "<=":
                return compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            case "is null":
                return isEmpty(v);
            case "is not null":
                return !isEmpty(v);
            default:
                throw new IllegalArgumentException("Unknown compare " + cp);
        }
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v) || v instanceof Number && ((Number) v).longValue() == 0L;
    }

    private boolean in(Object v) {
        for (Object item : items(value)) {
            if (compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) {
                l.add(x);
            }
            return l;
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(v.toString()).matches();
    }

    /** Compares as numbers where both sides are numbers, as dates, or as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            if (a == null && b == null) {
                return 0;
            }
            Object other = a == null ? b : a;
            boolean empty = "".equals(other) || other instanceof Number && ((Number) other).longValue() == 0L
                || other instanceof Collection && ((Collection<?>) other).isEmpty();
            return empty ? 0 : a == null ? -1 : 1;
        }
        BigDecimal na = num(a);
        BigDecimal nb = num(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v));
    }

    private static BigDecimal num(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    /** One and/or link of a filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
