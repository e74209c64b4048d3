// Stand-in for the host platform's OperationService: the service that runs operations.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public interface OperationService {

    OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] pkIds, OperateOption option);
}
