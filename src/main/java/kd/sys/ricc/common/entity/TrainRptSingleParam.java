/*
 * Single-valued report parameter tagged "single" that holds one String.
 */
package kd.sys.ricc.common.entity;

public class TrainRptSingleParam extends TrainRptParam{

    private String paramValues;

    public TrainRptSingleParam(String paramValues){
        super.setType("single");
        this.paramValues=paramValues;
    }

    /**
     * Narrows the return type to String and reads this class's own field rather than the parent's.
     */
    @Override
    public String getParamValues() {
        return paramValues;
    }


}
