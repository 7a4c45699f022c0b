/*
 * Base report parameter pairing a type tag with an untyped value. The list and single subclasses
 * set the tag to "list" or "single" in their constructors.
 */
package kd.sys.ricc.common.entity;

public class TrainRptParam {

    private String type;

    private Object paramValues;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getParamValues() {
        return paramValues;
    }

    public void setParamValues(Object paramValues) {
        this.paramValues = paramValues;
    }

}
