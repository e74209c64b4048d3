/*
 * Fills the store with one hdm_transferapply row, id 7, then runs effectretry on
 * hdm_transferoutbill for key 7 and expects success with 7 as the only successful key.
 */
package kd.hr.hdm.opplugin.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import example.RunOperation;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

class TransferEffectRetryOpTest {

    @Test
    void effectRetryRunsOnTheStoredTransferBill() {
        RunOperation.fill(JSON.parseObject("{\"hdm_transferapply\": [{\"id\": 7, \"billno\": \"TR7\"}]}"));
        // The entity named here differs from the one filled, so success for id 7 rests on this
        // operation reaching that stored row.
        OperationResult result = new OperationServiceImpl().localInvokeOperation("effectretry",
                "hdm_transferoutbill", new Object[]{7L}, OperateOption.create());
        assertTrue(result.isSuccess());
        assertEquals(Collections.singletonList(7L), result.getSuccessPkIds());
    }
}
