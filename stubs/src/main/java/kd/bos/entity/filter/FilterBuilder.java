// Stand-in for the Kingdee platform's filter builder: turns a filter condition's rows into one QFilter.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<Object> values = row.getValue();
            String cp = row.getCompareType();
            Object value = "in".equals(cp) || "not in".equals(cp) ? values : values.isEmpty() ? null : values.get(0);
            QFilter one = new QFilter(row.getFieldName(), cp, value);
            qFilter = qFilter == null ? one : "or".equalsIgnoreCase(row.getLogic()) ? qFilter.or(one) : qFilter.and(one);
        }
        if (qFilter == null) {
            qFilter = new QFilter("1", "=", 1);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
