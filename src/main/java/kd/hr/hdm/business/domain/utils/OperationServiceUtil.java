package kd.hr.hdm.business.domain.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs nested operations through the platform pipeline and merges their results into the result
 * of the operation that started them.
 */
public final class OperationServiceUtil {

    /**
     * Option variable that makes the platform run the validators only.
     */
    private static final String ONLY_VALIDATE = "onlyvalidate";

    private OperationServiceUtil() {
    }

    /**
     * Runs the operation on the stored bills with these ids; true runs the validators only.
     */
    public static OperationResult localInvokeOperation(Long[] pkIds, String entityNumber, String operateKey,
                                                       boolean onlyValidate) {
        return localInvokeOperation(pkIds, entityNumber, operateKey, createOption(onlyValidate));
    }

    public static OperationResult localInvokeOperation(Long[] pkIds, String entityNumber, String operateKey,
                                                       OperateOption option) {
        return new OperationServiceImpl().localInvokeOperation(operateKey, entityNumber, pkIds, option);
    }

    /**
     * Runs the operation on these bill objects, of the entity they belong to; true runs the
     * validators only.
     */
    public static OperationResult localInvokeOperation(DynamicObject[] dataEntities, String operateKey,
                                                       boolean onlyValidate) {
        return localInvokeOperation(dataEntities, operateKey, createOption(onlyValidate));
    }

    public static OperationResult localInvokeOperation(DynamicObject[] dataEntities, String operateKey,
                                                       OperateOption option) {
        if (dataEntities.length == 0) {
            // No bill, so no entity to run on: nothing fails.
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        String entityNumber = dataEntities[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate(operateKey, entityNumber, dataEntities, option);
    }

    /**
     * Merges the result of an operation run on the entry bills of a batch bill into the batch
     * operation's result: every message is reported against the batch bill, which fails when any
     * entry bill fails. The batch bill is this operation's own bill, so its success is left to it.
     */
    public static void batchInvokeEntryOperationResultHandle(OperationResult result, OperationResult entryResult,
                                                             Object batchPk) {
        mergeResult(result, entryResult, entryPk -> batchPk, false);
    }

    /**
     * Merges the result of an operation run on bills made for the selected rows: each message of a
     * bill is reported against its row, found through the bill id to row id map, and the row fails
     * when its bill fails. The rows are this operation's own bills, so their success is left to it.
     */
    public static void batchInvokeEntryOperationResultHandle(OperationResult result, OperationResult entryResult,
                                                             Map<Long, Long> entryPkToPk) {
        mergeResult(result, entryResult,
                entryPk -> entryPkToPk.containsKey(entryPk) ? entryPkToPk.get(entryPk) : entryPk, false);
    }

    /**
     * Copies the messages, the successful bills and the outcome of another operation's result into
     * this one.
     */
    public static void invokeOperationResultHandle(OperationResult source, OperationResult result) {
        mergeResult(result, source, Function.identity(), true);
    }

    /**
     * Throws the result's messages as one business exception when the operation failed.
     */
    public static void operationResultThrowException(OperationResult result) {
        if (!result.isSuccess()) {
            String message = result.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getMessage)
                    .collect(Collectors.joining("\n"));
            throw new KDBizException(message);
        }
    }

    private static OperateOption createOption(boolean onlyValidate) {
        OperateOption option = OperateOption.create();
        if (onlyValidate) {
            option.setVariableValue(ONLY_VALIDATE, "true");
        }
        return option;
    }

    private static void mergeResult(OperationResult result, OperationResult entryResult,
                                    Function<Object, Object> toPk, boolean copySuccessPks) {
        List<Object> entrySuccessPks = entryResult.getSuccessPkIds();
        Set<Object> failedPks = new HashSet<>();
        for (OperateErrorInfo info : entryResult.getAllErrorInfo()) {
            result.addErrorInfo(copyOf(info, toPk, entrySuccessPks, failedPks));
        }
        for (ValidateResult entryValidateResult : entryResult.getValidateResult().getValidateErrors()) {
            List<OperateErrorInfo> infos = new ArrayList<>(entryValidateResult.getAllErrorInfo().size());
            for (OperateErrorInfo info : entryValidateResult.getAllErrorInfo()) {
                infos.add(copyOf(info, toPk, entrySuccessPks, failedPks));
            }
            ValidateResult validateResult = new ValidateResult();
            validateResult.setAllErrorInfo(infos);
            result.getValidateResult().getValidateErrors().add(validateResult);
        }
        List<Object> successPks = result.getSuccessPkIds();
        successPks.removeAll(failedPks);
        if (copySuccessPks) {
            entrySuccessPks.stream().map(toPk).filter(pk -> !failedPks.contains(pk) && !successPks.contains(pk))
                    .forEach(successPks::add);
        }
        if (!entryResult.isSuccess()) {
            result.setSuccess(false);
        }
    }

    /**
     * The message re-keyed to the bill it is reported against; a message of a bill that did not
     * pass marks that bill as failed.
     */
    private static OperateErrorInfo copyOf(OperateErrorInfo info, Function<Object, Object> toPk,
                                           List<Object> entrySuccessPks, Set<Object> failedPks) {
        Object pk = toPk.apply(info.getPkValue());
        if (!entrySuccessPks.contains(info.getPkValue())) {
            failedPks.add(pk);
        }
        OperateErrorInfo copy = new OperateErrorInfo(info.getErrorCode(), info.getLevel(), pk);
        copy.setMessage(info.getMessage());
        return copy;
    }
}
