// Stand-in for the platform class kd.bos.entity.filter.ControlFilters: the values a list's filter panel filters each field by; the stand-in list has no filter panel, so none.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilters {
    /** The values a field is filtered by; empty when it is not filtered. */
    public List<Object> getFilter(String fieldName) {
        return new ArrayList<>();
    }
}
