// Stand-in for the host platform's DispatchServiceHelper: calls a service of an application in process;
// the operation service's invokeOperation runs the operation as localInvokeOperation does.
package kd.bos.servicehelper;

import kd.bos.dataentity.OperateOption;
import kd.bos.service.operation.OperationService;
import kd.bos.service.operation.OperationServiceImpl;

public class DispatchServiceHelper {

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        if (!OperationService.class.getSimpleName().equals(serviceName) || !"invokeOperation".equals(methodName)) {
            throw new IllegalArgumentException("no service " + serviceName + "." + methodName);
        }
        return new OperationServiceImpl().localInvokeOperation((String) args[0], (String) args[1], (Object[]) args[2],
                (OperateOption) args[3]);
    }
}
