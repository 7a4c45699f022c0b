// Stand-in for the Kingdee platform's filter row; the stand-in's compare types are the QFilter operators (=, like, in ...).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String id;
    private String leftBracket;
    private String rightBracket;
    private List<Object> baseDataIds = new ArrayList<>();
    private String fieldName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    /** the ids of the base data a row filters by */
    public List<Object> getBaseDataIds() {
        return baseDataIds;
    }

    public void setBaseDataIds(List<Object> baseDataIds) {
        this.baseDataIds = baseDataIds;
    }
    private String compareType = "=";
    private String logic = "and";
    private List<Object> value = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }
}
