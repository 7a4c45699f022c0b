// Stand-in for the Kingdee platform's validation message of one data entity.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    private final ErrorLevel level;
    private final String title;
    private String entityKey;
    private int subRowIndex;

    /**
     * This stub keeps none of displayToFieldKey, dataEntityIndex or rowIndex, unlike the
     * platform's class, which holds them for each message.
     */
    public ValidationErrorInfo(String displayToFieldKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        super(errorCode, message, pkValue);
        this.title = title;
        this.level = level;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public int getSubRowIndex() {
        return subRowIndex;
    }

    public void setSubRowIndex(int subRowIndex) {
        this.subRowIndex = subRowIndex;
    }
}
