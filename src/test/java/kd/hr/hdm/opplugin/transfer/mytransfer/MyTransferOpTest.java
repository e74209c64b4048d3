/*
 * Runs the my-transfer operations on bill 103, or on 101 for the licence check, and checks the
 * result messages, the reloaded bill, change record 903 and the bill's headcount row. Each test
 * builds a fresh world, may add an occupation or change record row to it, then runs one operation
 * through TransferTestData.run without option variables.
 */
package kd.hr.hdm.opplugin.transfer.mytransfer;

import static kd.hr.hdm.opplugin.transfer.TransferTestData.APPLY;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.messages;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.occupation;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.occupied;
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

class MyTransferOpTest {

    /**
     * The licence check refuses 101, leaving one message.
     */
    @Test
    void saveStopsAtTheLicenceCheck() {
        OperationResult result = run(world(), APPLY, "mysave", Collections.emptyMap(), 101L);
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList("TA101：未检查到许可人员。"), messages(result));
    }

    /**
     * The bill keeps status A and no affaction, so the refusal comes before anything is written.
     */
    @Test
    void submitStopsAtTheLicenceCheck() {
        OperationResult result = run(world(), APPLY, "mysubmit", Collections.emptyMap(), 101L);
        assertEquals(Collections.singletonList("TA101：未检查到许可人员。"), messages(result));
        assertEquals("A", stored(APPLY, 101).getString("billstatus"));
        assertNull(stored(APPLY, 101).get("affaction"));
    }

    /**
     * Row 903 is occupied first so the release shows as status "0"; billstatus, workflowflag,
     * stage and transferstatus all go back to their initial codes.
     */
    @Test
    void unsubmitResetsTheBillAndReleasesItsHeadcount() {
        JSONObject world = world();
        occupied(world, 103);
        OperationResult result = run(world, APPLY, "myunsubmit", Collections.emptyMap(), 103L);
        assertTrue(result.isSuccess());
        DynamicObject bill = stored(APPLY, 103);
        assertEquals(Arrays.asList("A", "0", "0", "0"), Arrays.asList(bill.getString("billstatus"),
                bill.getString("workflowflag"), bill.getString("transferstage"), bill.getString("transferstatus")));
        assertEquals("0", occupation(103));
    }

    /**
     * No occupation row exists beforehand; myagree creates one marked "1".
     */
    @Test
    void agreeOccupiesHeadcount() {
        OperationResult result = run(world(), APPLY, "myagree", Collections.emptyMap(), 103L);
        assertTrue(result.isSuccess());
        assertEquals("1", occupation(103));
    }

    /**
     * The bill goes to G with transferstatus "1" and stage "0"; change record 903 is deleted and
     * the headcount row, also id 903 but in haos_staffoccupy, is released.
     */
    @Test
    void rejectToSubmitDiscardsTheChangeRecord() {
        JSONObject world = world();
        occupied(world, 103);
        OperationResult result = run(world, APPLY, "myrejecttosubmit", Collections.emptyMap(), 103L);
        assertTrue(result.isSuccess());
        DynamicObject bill = stored(APPLY, 103);
        assertEquals(Arrays.asList("G", "1", "0"), Arrays.asList(bill.getString("billstatus"),
                bill.getString("transferstatus"), bill.getString("transferstage")));
        assertNull(stored("hpfs_chgrecord", 903));
        assertEquals("0", occupation(103));
    }

    /**
     * Like myrejecttosubmit it deletes record 903 and releases headcount, but ends with billstatus
     * E and transferstatus "3".
     */
    @Test
    void terminalEndsTheTransfer() {
        JSONObject world = world();
        occupied(world, 103);
        OperationResult result = run(world, APPLY, "myterminal", Collections.emptyMap(), 103L);
        assertTrue(result.isSuccess());
        DynamicObject bill = stored(APPLY, 103);
        assertEquals(Arrays.asList("E", "3"), Arrays.asList(bill.getString("billstatus"), bill.getString("transferstatus")));
        assertNull(stored("hpfs_chgrecord", 903));
        assertEquals("0", occupation(103));
    }

    /**
     * Three codes move together: billstatus C, transferstatus "2" and transfereffectstatus "2".
     */
    @Test
    void passPutsTheBillIntoEffect() {
        OperationResult result = run(world(), APPLY, "mypass", Collections.emptyMap(), 103L);
        assertTrue(result.isSuccess());
        assertEquals(Collections.singletonList(103L), result.getSuccessPkIds());
        DynamicObject bill = stored(APPLY, 103);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("2", bill.getString("transferstatus"));
        assertEquals("2", bill.getString("transfereffectstatus"));
    }

    /**
     * Only billstatus is checked, and B is expected after the save.
     */
    @Test
    void rejectSavesTheFirstBillAsItIs() {
        OperationResult result = run(world(), APPLY, "myreject", Collections.emptyMap(), 103L);
        assertTrue(result.isSuccess());
        assertEquals("B", stored(APPLY, 103).getString("billstatus"));
    }

    /**
     * Change record 906 gives employee 14 a later change with action id 1; the validation refuses
     * 103 and names the record number QT906 in its message.
     */
    @Test
    void agreeValidateRefusesAnEmployeeWithALaterChange() {
        JSONObject world = world();
        JSONObject record = row(world, "hpfs_chgrecord", 906);
        record.put("billno", "QT906");
        record.put("employee", JSONObject.parseObject("{\"id\": 14}"));
        record.put("effectdate", "2026-10-01");
        record.put("chgaction", JSONObject.parseObject("{\"id\": 1, \"name\": \"离职\"}"));
        OperationResult result = run(world, APPLY, "myagreevalidate", Collections.emptyMap(), 103L);
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList("TA103：检测到“赵六”已发生离职（QT906），不可发起调动。"), messages(result));
    }
}
