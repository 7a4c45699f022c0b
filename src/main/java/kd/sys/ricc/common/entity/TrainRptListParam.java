/*
 * List-valued report parameter that tags itself with type "list" at construction.
 */
package kd.sys.ricc.common.entity;

import java.util.List;

public class TrainRptListParam extends TrainRptParam{

    /**
     * Hides the parent's paramValues, and getParamValues reads this field, so values given to the
     * inherited setParamValues are not returned.
     */
    private List<Object> paramValues;

    public TrainRptListParam(List<Object> paramValues) {
        super.setType("list");
        this.paramValues = paramValues;
    }


    public void setListParamValues(List<Object> paramValues) {
        this.paramValues = paramValues;
    }


    @Override
    public List<Object> getParamValues() {
        return this.paramValues;
    }


}
