// Stand-in for the Kingdee platform's operation validator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private OperateOption option;
    private final List<Object[]> errors = new ArrayList<>();

    public abstract void validate();

    /** set by the operation before validate() */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new Object[]{dataEntity, new OperateErrorInfo(message, dataEntity.getBillPkId())});
    }

    /** {ExtendedDataEntity, OperateErrorInfo} pairs added by validate() */
    public List<Object[]> getErrors() {
        return errors;
    }
}
