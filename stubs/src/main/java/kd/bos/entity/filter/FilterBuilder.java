// Stand-in for the Kingdee platform's filter builder: turns a filter condition's rows into one QFilter and into its text.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;
    private final FilterObject filterObject = new FilterObject();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    /** the stand-in's fields are the entity's own: the flag of the platform changes nothing */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean isSetDefaultPropFilter) {
        this(entityType, condition);
    }

    /** the user service resolves variables such as the current user; the stand-in's conditions hold plain values */
    public void setUserService(kd.bos.permission.api.IUserService userService) {
    }

    public void buildFilter() {
        qFilter = null;
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<Object> values = row.getValue();
            String cp = row.getCompareType();
            Object value = "in".equals(cp) || "not in".equals(cp) ? values : values.isEmpty() ? null : values.get(0);
            QFilter one = new QFilter(row.getFieldName(), cp, value);
            boolean or = "or".equalsIgnoreCase(row.getLogic());
            qFilter = qFilter == null ? one : or ? qFilter.or(one) : qFilter.and(one);
            if (text.length() > 0) {
                text.append(or ? " or " : " and ");
            }
            text.append(row.getFieldName()).append(' ').append(cp).append(' ').append(value instanceof String ? "'" + value + "'" : value);
        }
        if (qFilter == null) {
            qFilter = new QFilter("1", "=", 1);
        }
        filterObject.filter = text.toString();
    }

    public void buildFilter(boolean isRealTime) {
        buildFilter();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** the built filter as text */
    public FilterObject getFilterObject() {
        return filterObject;
    }

    /** the text of a built filter */
    public static class FilterObject {

        private String filter;

        public String getFilter() {
            return filter;
        }
    }
}
