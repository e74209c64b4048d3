package kd.hr.hdm.opplugin.transfer;

import static kd.hr.hdm.opplugin.transfer.TransferTestData.APPLY;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.messages;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.row;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.run;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.stored;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.world;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class TransferSingleBillOpTest {

    @Test
    void deleteFromTheOutSideKeepsBillsItMayNotDelete() {
        OperationResult result = run(world(), APPLY, "delete", Collections.singletonMap("origin", "out"), 101L, 102L);
        assertFalse(result.isSuccess());
        assertNull(stored(APPLY, 101));
        assertEquals(Collections.singletonList("TA102：只有发起方可以删除。"), messages(result));
        assertEquals("B", stored(APPLY, 102).getString("billstatus"));
    }

    @Test
    void deleteFromTheInSideNeedsTheInitialInStatus() {
        OperationResult result = run(world(), APPLY, "delete", Collections.singletonMap("origin", "in"), 102L);
        assertEquals(Collections.singletonList("TA102：只能删除调入审批状态为“待调入部门提交”的单据。"), messages(result));
    }

    @Test
    void auditMarksTheBillTransferring() {
        OperationResult result = run(world(), APPLY, "audit", Collections.emptyMap(), 101L);
        assertTrue(result.isSuccess());
        DynamicObject bill = stored(APPLY, 101);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("1", bill.getString("transferstatus"));
    }

    @Test
    void transferInAgreeHandsTheBillToTheOutSide() {
        OperationResult result = run(world(), APPLY, "transferinagree", Collections.emptyMap(), 102L);
        assertTrue(result.isSuccess());
        assertStatus(stored(APPLY, 102), "A", "1", "2", "C", "A");
    }

    @Test
    void transferInAgreeWithoutWaitingStartsTheOutApproval() {
        OperationResult result = run(world(), APPLY, "transferinagreenowait", Collections.emptyMap(), 102L);
        assertTrue(result.isSuccess());
        assertStatus(stored(APPLY, 102), "B", "2", "2", "C", "B");
    }

    @Test
    void transferInSecondRejectAsksTheOutSideToResubmit() {
        OperationResult result = run(world(), APPLY, "transferinsecondreject", Collections.emptyMap(), 102L);
        assertTrue(result.isSuccess());
        assertStatus(stored(APPLY, 102), "A", "1", "1", "B", "G");
    }

    @Test
    void confirmPutsTheBillIntoEffectAndResavesTheBaseBillOfAPendingRecord() {
        JSONObject world = world();
        row(world, "hdm_transferbasebill", 101).put("billno", "TA101");
        row(world, "hdm_transferbasebill", 102).put("billno", "TA102");
        OperationResult result = run(world, APPLY, "confirm", Collections.emptyMap(), 101L);
        assertTrue(result.isSuccess());
        assertEquals("C", stored(APPLY, 101).getString("billstatus"));
        // change record 901 has not taken effect: the base bill is saved again
        assertEquals("A", stored("hdm_transferbasebill", 101).getString("billstatus"));
        run(world, APPLY, "confirm", Collections.emptyMap(), 102L);
        // change record 902 has taken effect: the base bill is left alone
        assertNull(stored("hdm_transferbasebill", 102).getString("billstatus"));
    }

    /** billstatus, workflowflag, transferstage, transferinstatus, transferoutstatus */
    static void assertStatus(DynamicObject bill, String... values) {
        assertEquals(Arrays.asList(values), Arrays.asList(bill.getString("billstatus"), bill.getString("workflowflag"),
                bill.getString("transferstage"), bill.getString("transferinstatus"), bill.getString("transferoutstatus")));
    }
}
