/*
 * Runs two operations of the part-time apply bill through the local operation service, against a
 * store filled by RunOperation.fill. In the first test, effectretry succeeds on the stored bill,
 * and the bill's status is unchanged. In the second, an operation key that the bill does not
 * declare fails, and its message names the key.
 */
package kd.hr.hdm.opplugin.parttime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import example.RunOperation;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.service.operation.OperationServiceImpl;

class ParttimeEffectRetryOpTest {

    @Test
    void effectRetryRunsOnTheStoredBill() {
        // One bill, id 1, whose billstatus is C and parttimestatus is 2. This pk is passed to the
        // operation below.
        RunOperation.fill(JSON.parseObject("{\"hdm_parttimeapplybill\": [{\"id\": 1, \"billno\": \"PT1\","
                + " \"billstatus\": \"C\", \"parttimestatus\": \"2\"}]}"));
        OperationResult result = new OperationServiceImpl().localInvokeOperation("effectretry",
                "hdm_parttimeapplybill", new Object[]{1L}, OperateOption.create());
        assertTrue(result.isSuccess());
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        // The bill is reloaded through ORM, not read from the result, so this checks the stored
        // row: the retry leaves billstatus at C.
        assertEquals("C", ORM.create().loadSingle(1L, "hdm_parttimeapplybill").getString("billstatus"));
    }

    @Test
    void anOperationNotListedFailsNamingIt() {
        // A bare bill is enough here, because the operation key is refused before any bill field
        // matters.
        RunOperation.fill(JSON.parseObject("{\"hdm_parttimeapplybill\": [{\"id\": 1}]}"));
        OperationResult result = new OperationServiceImpl().localInvokeOperation("nosuchop",
                "hdm_parttimeapplybill", new Object[]{1L}, OperateOption.create());
        assertFalse(result.isSuccess());
        // Only the first error is checked. It has to contain the requested key, nosuchop.
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("nosuchop"));
    }
}
