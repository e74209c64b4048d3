/*
 * Runs single transfer bill operations against the world of TransferTestData and checks what the
 * store holds afterwards. Each test fills the store through run or RunOperation.fill, calls one
 * operation by name with option variables and bill ids, then reloads bills with stored, reads
 * headcount rows with occupation and compares the texts from messages. A test may alter the world
 * JSON first, by occupied, row or rule, and a world reused across runs keeps those alterations.
 * Status expectations go through assertStatus as five codes in one list.
 */
package kd.hr.hdm.opplugin.transfer;

import static kd.hr.hdm.opplugin.transfer.TransferTestData.APPLY;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.messages;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.occupation;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.occupied;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.row;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.rule;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.run;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.stored;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.world;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.RunOperation;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class TransferSingleBillOpTest {

    /**
     * Bills are judged one by one: 101 is deleted while 102 is refused, so the operation as a
     * whole reports failure and 102 stays in status B.
     */
    @Test
    void deleteFromTheOutSideKeepsBillsItMayNotDelete() {
        OperationResult result = run(world(), APPLY, "delete", Collections.singletonMap("origin", "out"), 101L, 102L);
        assertFalse(result.isSuccess());
        assertNull(stored(APPLY, 101));
        assertEquals(Collections.singletonList("TA102：只有发起方可以删除。"), messages(result));
        assertEquals("B", stored(APPLY, 102).getString("billstatus"));
    }

    /**
     * With origin "in" the side check passes for 102, and it is the in-side approval status that
     * refuses the delete.
     */
    @Test
    void deleteFromTheInSideNeedsTheInitialInStatus() {
        OperationResult result = run(world(), APPLY, "delete", Collections.singletonMap("origin", "in"), 102L);
        assertEquals(Collections.singletonList("TA102：只能删除调入审批状态为“待调入部门提交”的单据。"), messages(result));
    }

    /**
     * Audit moves 101 to C and sets transferstatus to "1"; the other status fields are not checked
     * here.
     */
    @Test
    void auditMarksTheBillTransferring() {
        OperationResult result = run(world(), APPLY, "audit", Collections.emptyMap(), 101L);
        assertTrue(result.isSuccess());
        DynamicObject bill = stored(APPLY, 101);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("1", bill.getString("transferstatus"));
    }

    /**
     * The in side becomes C and the stage "2", while billstatus and the out side stay at A.
     */
    @Test
    void transferInAgreeHandsTheBillToTheOutSide() {
        OperationResult result = run(world(), APPLY, "transferinagree", Collections.emptyMap(), 102L);
        assertTrue(result.isSuccess());
        assertStatus(stored(APPLY, 102), "A", "1", "2", "C", "A");
    }

    /**
     * Unlike transferinagree, billstatus and the out side move to B and workflowflag to "2", so
     * the out approval is under way at once.
     */
    @Test
    void transferInAgreeWithoutWaitingStartsTheOutApproval() {
        OperationResult result = run(world(), APPLY, "transferinagreenowait", Collections.emptyMap(), 102L);
        assertTrue(result.isSuccess());
        assertStatus(stored(APPLY, 102), "B", "2", "2", "C", "B");
    }

    /**
     * The in side drops back to B and the out side to G, with the stage at "1".
     */
    @Test
    void transferInSecondRejectAsksTheOutSideToResubmit() {
        OperationResult result = run(world(), APPLY, "transferinsecondreject", Collections.emptyMap(), 102L);
        assertTrue(result.isSuccess());
        assertStatus(stored(APPLY, 102), "A", "1", "1", "B", "G");
    }

    /**
     * The same world object is run three times and run refills the store from it each time;
     * whether modifytime is set shows whether effect saved the bill again.
     */
    @Test
    void confirmPutsTheBillIntoEffectAndResavesTheBaseBillOfAPendingRecord() {
        JSONObject world = world();
        OperationResult result = run(world, APPLY, "confirm", Collections.emptyMap(), 101L);
        assertTrue(result.isSuccess());
        assertEquals("C", stored(APPLY, 101).getString("billstatus"));
        // change record 901 has not taken effect: the bill is saved again as hdm_transferbasebill
        run(world, APPLY, "effect", Collections.emptyMap(), 101L);
        assertNotNull(stored(APPLY, 101).getDate("modifytime"));
        // change record 902 has taken effect: the bill is left alone
        run(world, APPLY, "effect", Collections.emptyMap(), 102L);
        assertNull(stored(APPLY, 102).getDate("modifytime"));
    }

    /**
     * Bill 102, whose record has already taken effect, comes first in the id list, so 101 still
     * being saved shows the loop goes on past a bill it leaves alone.
     */
    @Test
    void effectResavesEveryBillOfAPendingRecordNotOnlyTheFirst() {
        run(world(), APPLY, "effect", Collections.emptyMap(), 102L, 101L);
        assertNull(stored(APPLY, 102).getDate("modifytime"));
        assertNotNull(stored(APPLY, 101).getDate("modifytime"));
    }

    /**
     * Bill 101 enters the originator's approval with its main org set to id 5 and a headcount row
     * marked "1"; 103 succeeds too but gets no headcount row.
     */
    @Test
    void submitStartsTheOriginatorsApprovalAndOccupiesHeadcount() {
        OperationResult result = run(world(), APPLY, "submit", Collections.emptyMap(), 101L, 103L);
        assertTrue(result.isSuccess());
        DynamicObject bill = stored(APPLY, 101);
        assertStatus(bill, "B", "0", "0", "A", "B");
        assertEquals("1", bill.getString("transferstatus"));
        assertEquals(5L, bill.getLong("bmainorg.id"));
        assertEquals("1", occupation(101));
        // a bill the employee started occupies no headcount on submit
        assertNull(occupation(103));
    }

    /**
     * occupied adds row 902 with status "1" before filling, so the release shows as that row
     * turning "0", not as a missing row.
     */
    @Test
    void unsubmitResetsTheBillAndReleasesItsHeadcount() {
        JSONObject world = world();
        occupied(world, 102);
        OperationResult result = run(world, APPLY, "unsubmit", Collections.singletonMap("origin", "in"), 102L);
        assertTrue(result.isSuccess());
        DynamicObject bill = stored(APPLY, 102);
        assertStatus(bill, "A", "0", "0", "A", "A");
        assertEquals("0", bill.getString("transferstatus"));
        assertEquals("0", occupation(102));
    }

    /**
     * Each run starts from a fresh world: origin "out" is refused for 102, and 103, started by the
     * employee, is refused without any origin and keeps status B.
     */
    @Test
    void unsubmitIsRefusedToTheWrongSideAndForBillsOfTheEmployee() {
        OperationResult result = run(world(), APPLY, "unsubmit", Collections.singletonMap("origin", "out"), 102L);
        assertEquals(Collections.singletonList("TA102：只有发起方可以撤销。"), messages(result));
        result = run(world(), APPLY, "unsubmit", Collections.emptyMap(), 103L);
        assertEquals(Collections.singletonList("TA103：该调动申请为员工发起，暂不允许撤销操作。"), messages(result));
        assertEquals("B", stored(APPLY, 103).getString("billstatus"));
    }

    /**
     * The world keeps the occupation row between both runs; the plain run sets the stage to "0"
     * while the batch run leaves it at "1".
     */
    @Test
    void rejectToSubmitWaitsForResubmission() {
        JSONObject world = world();
        occupied(world, 102);
        OperationResult result = run(world, APPLY, "rejecttosubmit", Collections.emptyMap(), 102L);
        assertTrue(result.isSuccess());
        assertStatus(stored(APPLY, 102), "G", "0", "0", "B", "A");
        assertEquals("0", occupation(102));
        run(world, APPLY, "rejecttosubmit", Collections.singletonMap("menuflag", "batch"), 102L);
        // a bill of a batch keeps its workflow flag and stage
        assertStatus(stored(APPLY, 102), "G", "0", "1", "B", "A");
    }

    /**
     * Passing loaded objects instead of ids lets the test give 102 the position of 103 (id 43)
     * before the operation sees it; only the bill whose position changed gets a headcount row.
     */
    @Test
    void approvalAgreeOccupiesHeadcountAgainForAChangedPosition() {
        RunOperation.fill(world());
        DynamicObject changed = stored(APPLY, 102);
        changed.set("ba_po_position", stored(APPLY, 103).get("ba_po_position"));
        DynamicObject unchanged = stored(APPLY, 101);
        OperationResult result = OperationServiceHelper.executeOperate("approvalagree", APPLY,
                new DynamicObject[]{changed, unchanged}, OperateOption.create());
        assertTrue(result.isSuccess());
        assertEquals(43L, stored(APPLY, 102).getLong("ba_po_position.id"));
        assertEquals("1", occupation(102));
        assertNull(occupation(101));
    }

    /**
     * Plan row 1 of haos_orgstaff is made full for org 31, one place of one used, and 102 takes
     * the org of 101, so only 102 asks for headcount there and is refused.
     */
    @Test
    void approvalAgreeIsRefusedWhenTheChangedTargetOrgHasNoHeadcountLeft() {
        JSONObject world = world();
        JSONObject plan = row(world, "haos_orgstaff", 1);
        plan.put("adminorg", 31L);
        plan.put("staffnum", 1L);
        plan.put("usednum", 1L);
        RunOperation.fill(world);
        DynamicObject changed = stored(APPLY, 102);
        changed.set("ba_po_adminorg", stored(APPLY, 101).get("ba_po_adminorg"));
        OperationResult result = OperationServiceHelper.executeOperate("approvalagree", APPLY,
                new DynamicObject[]{changed, stored(APPLY, 101)}, OperateOption.create());
        assertFalse(result.isSuccess());
        // bill 101 is in the same full org but unchanged: it is not asked for headcount
        assertEquals(Collections.singletonList(101L), result.getSuccessPkIds());
        assertEquals(1, messages(result).size());
        assertTrue(messages(result).get(0).startsWith("TA102："));
        assertNull(occupation(102));
    }

    /**
     * 102 is in the in-side approval, so billstatus and the in side go to F, transferstatus to
     * "3", and its occupied headcount is released.
     */
    @Test
    void flowTerminalDiscardsTheSideInApproval() {
        JSONObject world = world();
        occupied(world, 102);
        OperationResult result = run(world, APPLY, "flowterminal", Collections.emptyMap(), 102L);
        assertTrue(result.isSuccess());
        DynamicObject bill = stored(APPLY, 102);
        assertStatus(bill, "F", "0", "1", "F", "A");
        assertEquals("3", bill.getString("transferstatus"));
        assertEquals("0", occupation(102));
    }

    /**
     * No result assertion is made; only the stored statuses show which bill was acted on.
     */
    @Test
    void flowTerminalLeavesBillsOutsideApprovalAlone() {
        run(world(), APPLY, "flowterminal", Collections.emptyMap(), 101L, 102L);
        assertEquals("A", stored(APPLY, 101).getString("billstatus"));
        // the bill in approval is terminated though the first bill is a draft
        assertEquals("F", stored(APPLY, 102).getString("billstatus"));
    }

    /**
     * Stage "1" is expected for both bills, and the side not in approval keeps its code.
     */
    @Test
    void terminalMarksTheApprovingSideNotPassed() {
        OperationResult result = run(world(), APPLY, "terminal", Collections.emptyMap(), 102L, 103L);
        assertTrue(result.isSuccess());
        // 103: the out side is in approval; 102: the in side is
        assertStatus(stored(APPLY, 103), "E", "0", "1", "B", "E");
        assertStatus(stored(APPLY, 102), "E", "0", "1", "E", "A");
        assertEquals("3", stored(APPLY, 102).getString("transferstatus"));
    }

    /**
     * The description arrives as a JSON string whose text field is stored, the reason id as the
     * string "7" stored as 7, and the terminating person is the current user id set just before
     * the run.
     */
    @Test
    void terminateRecordsTheReasonAndDiscardsBothSides() {
        JSONObject world = world();
        occupied(world, 102);
        Map<String, String> option = new HashMap<>();
        option.put("terminationDescStr", "{\"text\": \"岗位取消\"}");
        option.put("terminationReasonIdStr", "7");
        RequestContext.get().setCurrUserId(9L);
        OperationResult result = run(world, APPLY, "terminate", option, 102L);
        assertTrue(result.isSuccess());
        DynamicObject bill = stored(APPLY, 102);
        assertStatus(bill, "F", "0", "1", "F", "F");
        assertEquals(Arrays.asList("3", 7L, 9L, "岗位取消"), Arrays.asList(bill.getString("transferstatus"),
                bill.getLong("terminationreason"), bill.getLong("terminationperson"), bill.getString("terminationdesc")));
        assertEquals("0", occupation(102));
    }

    @Test
    void saveOnTheCardDropsWarningsWhenABillFails() {
        JSONObject world = world();
        JSONObject config = row(world, "hdm_transferfieldconfig", 1);
        config.put("side", "out");
        config.put("fieldkey", "ajobgrade");
        config.put("enable", true);
        rule(world, APPLY, "save", "kd.hr.hdm.opplugin.transfer.validate.layering.comman.JobWarnValidator");
        OperationResult result = run(world, APPLY, "save", Collections.emptyMap(), 101L);
        assertEquals(1, messages(result).size());
        assertTrue(messages(result).get(0).startsWith("TA101：检测到“评定职位”、“职级”、“职等” 字段值均为空"));
        rule(world, APPLY, "save", "kd.hr.hdm.opplugin.transfer.validator.MyTransferSaveBillStatusValidator");
        result = run(world, APPLY, "save", Collections.emptyMap(), 101L, 102L);
        assertEquals(Collections.singletonList("TA102：只可保存单据状态为“暂存”和“待重新提交”的单据。"), messages(result));
    }

    /** billstatus, workflowflag, transferstage, transferinstatus, transferoutstatus */
    static void assertStatus(DynamicObject bill, String... values) {
        // Comparing two lists puts all five codes in a failure message instead of stopping at the
        // first mismatch.
        assertEquals(Arrays.asList(values), Arrays.asList(bill.getString("billstatus"), bill.getString("workflowflag"),
                bill.getString("transferstage"), bill.getString("transferinstatus"), bill.getString("transferoutstatus")));
    }
}
