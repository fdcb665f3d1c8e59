// Stand-in for the platform class kd.bos.entity.filter.ControlFilters: the values a list's filter panel filters each field by.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new HashMap<>();

    /** The values a field is filtered by; empty when it is not filtered. */
    public List<Object> getFilter(String fieldName) {
        return filters.getOrDefault(fieldName, new ArrayList<>());
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }
}
