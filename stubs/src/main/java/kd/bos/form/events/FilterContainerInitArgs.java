// Stand-in for the Kingdee platform's event when a list's filter panel is built.
package kd.bos.form.events;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {

    private final Map<String, FilterColumn> columns = new LinkedHashMap<>();

    public FilterColumn getFilterColumn(String fieldName) {
        return columns.computeIfAbsent(fieldName, FilterColumn::new);
    }

    public Map<String, FilterColumn> getFilterColumns() {
        return columns;
    }
}
