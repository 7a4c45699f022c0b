// Stand-in for the Kingdee platform's stored condition, as a filter condition.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private FilterCondition filterCondition = new FilterCondition();

    private String exprDesc;

    /** the condition as text, as the condition form describes it */
    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    /** the filter condition as JSON text, which the platform keeps beside it */
    public String getFilterString() {
        return com.alibaba.fastjson.JSON.toJSONString(filterCondition);
    }

    public void setFilterString(String filterString) {
        if (filterString != null && !filterString.isEmpty()) {
            filterCondition = com.alibaba.fastjson.JSON.parseObject(filterString, FilterCondition.class);
        }
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
