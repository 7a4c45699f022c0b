// Stand-in for the Kingdee platform's event when a list's filter panel is built.
package kd.bos.form.events;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {

    private final Map<String, FilterColumn> columns = new LinkedHashMap<>();
    private final java.util.List<FilterColumn> commonColumns = new java.util.ArrayList<>();

    public FilterContainerInitArgs() {
    }

    /** a panel whose common filter shows these fields */
    public FilterContainerInitArgs(java.util.List<String> commonFields) {
        for (String field : commonFields) {
            commonColumns.add(getFilterColumn(field));
        }
    }

    /** the columns of the common filter */
    public java.util.List<FilterColumn> getCommonFilterColumns() {
        return commonColumns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return columns.computeIfAbsent(fieldName, FilterColumn::new);
    }

    public Map<String, FilterColumn> getFilterColumns() {
        return columns;
    }
}
