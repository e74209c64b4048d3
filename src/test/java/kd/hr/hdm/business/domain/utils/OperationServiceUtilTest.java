/*
 * Checks how OperationServiceUtil folds a child OperationResult into another result. childResult
 * builds one fixed child in which bill 11 succeeded, with a fatal validator error on 12, a
 * validator warning on 11 and an operation error on 13. The three tests merge it into a batch
 * result keyed by one bill id, into a row result through a bill-to-row map, and into a fresh
 * result that operationResultThrowException then turns into a KDBizException.
 */
package kd.hr.hdm.business.domain.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;

class OperationServiceUtilTest {

    /** A child result: bill 11 passed, bill 12 failed a validator, bill 13 failed in the operation. */
    private static OperationResult childResult() {
        OperationResult child = new OperationResult();
        // The child is marked failed explicitly even though bill 11 is in its success ids.
        child.setSuccess(false);
        child.getSuccessPkIds().add(11L);
        ValidateResult validateResult = new ValidateResult();
        // Both validator infos go into one ValidateResult in the validate errors list, while the
        // operation error is added separately with addErrorInfo. The merges must read both places.
        validateResult.getAllErrorInfo().add(info("v", ErrorLevel.FatalError, 12L, "B12：refused"));
        validateResult.getAllErrorInfo().add(info("w", ErrorLevel.Warning, 11L, "B11：note"));
        child.getValidateResult().getValidateErrors().add(validateResult);
        child.addErrorInfo(info("op", ErrorLevel.Error, 13L, "B13：failed"));
        return child;
    }

    private static OperateErrorInfo info(String code, ErrorLevel level, Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo(code, level, pk);
        info.setMessage(message);
        return info;
    }

    /**
     * Groups message texts by pk value, keeping the result's order within each pk.
     */
    private static Map<Object, List<String>> messagesByPk(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().collect(Collectors.groupingBy(IOperateInfo::getPkValue,
                Collectors.mapping(IOperateInfo::getMessage, Collectors.toList())));
    }

    @Test
    void batchMergeReportsEveryEntryMessageAgainstTheBatchBillAndFailsIt() {
        OperationResult batch = new OperationResult();
        batch.getSuccessPkIds().add(1L);

        // Every child message is to be reported against batch bill 1.
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(batch, childResult(), 1L);

        assertFalse(batch.isSuccess());
        // All three messages land on pk 1, the operation error first and then the validator
        // messages in the order they were added. This includes the warning for bill 11.
        assertEquals(Collections.singletonMap(1L, java.util.Arrays.asList("B13：failed", "B12：refused", "B11：note")),
                messagesByPk(batch));
        // The first merged validator info keeps its FatalError level rather than being lowered.
        assertEquals(ErrorLevel.FatalError, batch.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getLevel());
        assertTrue(batch.getSuccessPkIds().isEmpty(), "a failed batch bill is no success");
    }

    @Test
    void mapMergeKeysMessagesToRowsAndKeepsPassingRows() {
        OperationResult rows = new OperationResult();
        rows.getSuccessPkIds().addAll(java.util.Arrays.asList(101L, 102L, 103L));
        Map<Long, Long> billToRow = new HashMap<>();
        billToRow.put(11L, 101L);
        billToRow.put(12L, 102L);
        billToRow.put(13L, 103L);

        // Each child message is to move from its bill id to the row id that billToRow maps it to,
        // for example 12 to 102.
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(rows, childResult(), billToRow);

        assertFalse(rows.isSuccess());
        Map<Object, List<String>> messages = messagesByPk(rows);
        // Only rows 102 and 103 are asserted, so the placement of bill 11's warning is not pinned
        // here.
        assertEquals(Collections.singletonList("B12：refused"), messages.get(102L));
        assertEquals(Collections.singletonList("B13：failed"), messages.get(103L));
        // Rows 102 and 103 drop out of the success ids because their bills failed, and 101 stays
        // because bill 11 passed.
        assertEquals(Collections.singletonList(101L), rows.getSuccessPkIds(), "only the row whose bill passed stays");
    }

    @Test
    void resultHandleCopiesSuccessesAndFailedResultThrowsItsMessages() {
        OperationResult own = new OperationResult();
        // Note the argument order: the child result comes first and the receiving result second.
        OperationServiceUtil.invokeOperationResultHandle(childResult(), own);

        assertFalse(own.isSuccess());
        assertEquals(Collections.singletonList(11L), own.getSuccessPkIds());
        KDBizException e = assertThrows(KDBizException.class, () -> OperationServiceUtil.operationResultThrowException(own));
        // The exception text joins the messages with a newline, in the same order as the merged
        // result.
        assertEquals("B13：failed\nB12：refused\nB11：note", e.getMessage());
    }
}
