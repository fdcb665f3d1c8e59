// Stand-in for the platform class kd.bos.form.events.FilterContainerInitArgs: the filter panel of a list being built.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, FilterColumn> columns;

    public FilterContainerInitArgs(Object source, Map<String, FilterColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public FilterContainerInitArgs(Object source) {
        this(source, new LinkedHashMap<>());
    }

    /** The filter column of a field, made on first use. */
    public FilterColumn getFilterColumn(String fieldName) {
        return columns.computeIfAbsent(fieldName, FilterColumn::new);
    }

    private final java.util.List<FilterColumn> commonFilterColumns = new java.util.ArrayList<>();
    private final java.util.List<FilterColumn> schemeFilterColumns = new java.util.ArrayList<>();

    /** The columns of the common filter panel. */
    public java.util.List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** The columns of the filter schemes. */
    public java.util.List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
