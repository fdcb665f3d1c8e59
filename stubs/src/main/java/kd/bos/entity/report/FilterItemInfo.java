// Stand-in for the platform class kd.bos.entity.report.FilterItemInfo: one filter panel field's value.
package kd.bos.entity.report;

import java.util.Collection;

public class FilterItemInfo {
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** The value as text; empty when nothing is filled in. */
    public String getString() {
        if (value == null || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
            return "";
        }
        return value.toString();
    }
}
