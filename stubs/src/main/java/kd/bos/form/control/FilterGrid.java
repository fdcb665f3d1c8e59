// Stand-in for the platform class kd.bos.form.control.FilterGrid: a filter grid; keeps its columns and the condition the user set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    /** The grid's state as the user left it. */
    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    private final FilterGridState gridState = new FilterGridState();
    private final List<Map<String, Object>> fieldColumns = new ArrayList<>();

    public FilterGridState getFilterGridState() {
        return gridState;
    }

    public List<Map<String, Object>> getFieldColumns() {
        return fieldColumns;
    }

    public void setFieldColumns(List<Map<String, Object>> columns) {
        if (columns != fieldColumns) {
            fieldColumns.clear();
            fieldColumns.addAll(columns);
        }
    }

    public void setFilterFieldKeys(List<String> keys) {
        state.put("filterFieldKeys", keys);
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        state.put("filterColumns", columns);
    }

    public void setEntityNumber(String entityNumber) {
        state.put("entityNumber", entityNumber);
    }

    /** Shows a condition, as a user setting it does; null clears it. */
    public void SetValue(FilterCondition condition) {
        gridState.filterCondition = condition;
    }
}
