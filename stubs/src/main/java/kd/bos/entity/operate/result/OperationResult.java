// Stand-in for the Kingdee platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** an error of one data entity: the operation is no longer a full success */
    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
    }

    /** the count of bills the operation took; the stand-in's result lists them itself */
    public void setBillCount(int billCount) {
    }

    /** the errors of the operation itself (the stand-in keeps them with the validation errors) */
    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** the validation results: the stand-in keeps them in getAllErrorOrValidateInfo() */
    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return new kd.bos.entity.validate.ValidateResultCollection();
    }

    /** the stand-in's shell always prints the result */
    public void setShowMessage(boolean showMessage) {
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(success ? "success" : "failed");
        if (message != null) {
            s.append(": ").append(message);
        }
        for (IOperateInfo e : errors) {
            s.append("\n  ").append(e.getMessage());
        }
        return s.toString();
    }
}
