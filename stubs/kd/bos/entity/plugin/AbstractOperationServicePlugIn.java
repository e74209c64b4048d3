// Stand-in for the host platform's AbstractOperationServicePlugIn: the hooks an operation calls, all
// doing nothing here, and what the running operation hands its plug-ins.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    protected DynamicObject[] dataEntities;
    private OperateOption option;
    private String operateKey;
    private String entityNumber;
    private OperationResult operationResult;

    /** Called by the host when it creates the plug-in for an operation. */
    public void initialize(OperateOption option, String operateKey, String entityNumber, OperationResult result) {
        this.option = option;
        this.operateKey = operateKey;
        this.entityNumber = entityNumber;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
