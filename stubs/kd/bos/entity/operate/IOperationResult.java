// Stand-in for the host platform's IOperationResult: the result of an operation.
package kd.bos.entity.operate;

public interface IOperationResult {

    boolean isSuccess();
}
