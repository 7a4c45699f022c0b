// Stand-in for the Kingdee platform's filter of a report query: the values of the filter panel's fields.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value) {
        values.put(key.toLowerCase(), value);
    }

    public Object getValue(String key) {
        return values.get(key.toLowerCase());
    }

    /** the value as text; a base-data value as its primary key */
    public String getString(String key) {
        Object value = getValue(key);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }
}
