// Stand-in for the Kingdee platform's operation plug-in base class: the events an operation fires on its op plug-ins.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;
    private String operationKey;
    protected OperationResult operationResult;
    /** the options of the operation, with its variables */
    protected OperateOption operateOption;

    /** set by the operation before the events */
    public void initialize(String operationKey, OperateOption option) {
        this.operationKey = operationKey;
        this.option = option;
        this.operateOption = option;
    }

    /** set by the operation: the result its plug-ins add errors to */
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
