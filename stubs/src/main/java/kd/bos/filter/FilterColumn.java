// Stand-in for the Kingdee platform's filter column of a list's filter panel.
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;
    private String defaultValue;
    private java.util.List<String> defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public java.util.List<String> getDefaultValues() {
        return defaultValues;
    }

    /** several values picked by default (a multi-select filter) */
    public void setDefaultValues(java.util.List<String> defaultValues) {
        this.defaultValues = defaultValues;
    }
}
