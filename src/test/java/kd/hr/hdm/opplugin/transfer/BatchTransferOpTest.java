/*
 * Runs batch transfer bill operations against a store built by TransferTestData.world. Batch 201
 * there has entries 211 and 212, whose transfer apply bills are read back as APPLY rows with the
 * same ids. Each test edits the world JSON with row or entry, runs one batch operation, then
 * checks the stored batch, the entry bills and the occupation helper. The tests cover save, entry
 * import, submit, submiteffect, approvalagree, flowterminate, audit and rollback, including the
 * cases a validator refuses.
 */
package kd.hr.hdm.opplugin.transfer;

import static kd.hr.hdm.opplugin.transfer.TransferTestData.APPLY;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.BATCH;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.entry;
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.RunOperation;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hrmp.hies.multientry.core.EntryImportHost;

class BatchTransferOpTest {

    @Test
    void saveFillsTheEntryDefaultsIntoTheTransferBills() {
        JSONObject world = world();
        // Without transferstatus, entry 211 relies on the defaults that save fills in.
        entry(world, 211).remove("transferstatus");
        OperationResult result = run(world, BATCH, "save", Collections.emptyMap(), 201L);
        assertTrue(result.isSuccess());
        DynamicObject bill = stored(APPLY, 211);
        // Expected after save: status A, zero transfer and effect statuses, in/out statuses A,
        // group 1010, main org 5 and adminorg boid 33.
        assertEquals(Arrays.asList("A", "0", "0", "A", "A", "0", "0", 1010L, 5L, 33L), Arrays.asList(bill.getString("billstatus"),
                bill.getString("transferstatus"), bill.getString("transfereffectstatus"), bill.getString("transferinstatus"),
                bill.getString("transferoutstatus"), bill.getString("originator"), bill.getString("transferstage"),
                bill.getLong("ba_a_empgroup"), bill.getLong("amainorg.id"), bill.getLong("ba_po_adminorgbo_id")));
    }

    @Test
    void saveOfABatchToResubmitPutsItsEntriesInTransfer() {
        JSONObject world = world();
        // The batch is at status G before saving.
        row(world, BATCH, 201).put("billstatus", "G");
        run(world, BATCH, "save", Collections.emptyMap(), 201L);
        DynamicObject bill = stored(APPLY, 212);
        assertEquals("G", bill.getString("billstatus"));
        // The entry bill takes the batch's G, and its transferstatus becomes 1.
        assertEquals("1", bill.getString("transferstatus"));
    }

    @Test
    void saveStopsWhenAnEntryFailsItsValidation() {
        JSONObject world = world();
        entry(world, 212).put("entrybillstatus", "B");
        // The status validator is switched on for the apply bill's save, and it refuses entry 212
        // at status B.
        rule(world, APPLY, "save", "kd.hr.hdm.opplugin.transfer.validator.MyTransferSaveBillStatusValidator");
        OperationResult result = run(world, BATCH, "save", Collections.emptyMap(), 201L);
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList("只可保存单据状态为“暂存”和“待重新提交”的单据。"), messages(result));
        // Entry 211 did not fail, yet its transferinstatus stays null, so the batch save wrote no
        // entry bill.
        assertEquals(null, stored(APPLY, 211).getString("transferinstatus"));
    }

    @Test
    void entryImportFillsTheLeadersOfTheTargetDepartment() {
        JSONObject input = TransferTestData.resource("transfer/import.json");
        // Charge-person row 1 makes person 91 the leader of org 31.
        JSONObject charge = row(input.getJSONObject("store"), "haos_chargeperson", 1);
        charge.put("adminorg", JSONObject.parseObject("{\"id\": 31, \"boid\": 31}"));
        charge.put("chargeperson", JSONObject.parseObject("{\"id\": 91, \"name\": \"周部长\"}"));
        RunOperation.fill(input.getJSONObject("store"));
        DynamicObject batch = stored(BATCH, 301);
        EntryImportHost.importEntry(new BatchTransferEntryImportOp(), batch, "entryentity",
                input.getJSONArray("rows").toJavaList(JSONObject.class));
        DynamicObject imported = batch.getDynamicObjectCollection("entryentity").get(0);
        // The leader multi-select holds exactly person 91 for the imported entry.
        assertEquals(Arrays.asList(91L), imported.getDynamicObjectCollection("arealityorgleader").stream()
                .map(leader -> leader.getLong("fbasedataid_id")).collect(Collectors.toList()));
        assertEquals("A", imported.getString("entrybillstatus"));
    }

    @Test
    void submitSubmitsEveryEntryBill() {
        OperationResult result = run(world(), BATCH, "submit", Collections.emptyMap(), 201L);
        assertTrue(result.isSuccess());
        DynamicObject batch = stored(BATCH, 201);
        // The batch goes to B, and issubmit is set to 1.
        assertEquals(Arrays.asList("B", "1"), Arrays.asList(batch.getString("billstatus"), batch.getString("issubmit")));
        DynamicObject bill = stored(APPLY, 212);
        assertEquals(Arrays.asList("B", "1", "B", "B"), Arrays.asList(bill.getString("billstatus"),
                bill.getString("transferstatus"), bill.getString("transferinstatus"), bill.getString("transferoutstatus")));
        // Both entry bills now record an occupation of 1.
        assertEquals("1", occupation(211));
        assertEquals("1", occupation(212));
    }

    @Test
    void submitMarksTheEntriesThatFailTheirValidation() {
        JSONObject world = world();
        // Staffing plan for org 33: one place, none used.
        JSONObject plan = row(world, "haos_orgstaff", 1);
        plan.put("adminorg", 33L);
        plan.put("staffnum", 1L);
        plan.put("usednum", 0L);
        // The staffing validator on the apply bill's submit refuses one entry against that plan.
        rule(world, APPLY, "submit", "kd.hr.hdm.opplugin.transfer.validate.layering.comman.SubmitAndEffectStaffInfoValidator");
        OperationResult result = run(world, BATCH, "submit", Collections.emptyMap(), 201L);
        assertFalse(result.isSuccess());
        // One message in total, and the batch stays at A.
        assertEquals(1, messages(result).size());
        DynamicObject batch = stored(BATCH, 201);
        assertEquals("A", batch.getString("billstatus"));
        // Only the second entry is marked B. The first has no validation result.
        assertEquals(Arrays.asList(null, "B"), Arrays.asList(batch.getDynamicObjectCollection("entryentity").get(0)
                .getString("entryvalidateresult"), batch.getDynamicObjectCollection("entryentity").get(1).getString("entryvalidateresult")));
        assertEquals("A", stored(APPLY, 211).getString("billstatus"));
    }

    @Test
    void submitEffectApprovesTheBatchAndItsDraftEntries() {
        OperationResult result = run(world(), BATCH, "submiteffect", Collections.emptyMap(), 201L);
        assertTrue(result.isSuccess());
        assertEquals("C", stored(BATCH, 201).getString("billstatus"));
        DynamicObject bill = stored(APPLY, 211);
        // The draft entry 211 goes to C with transferstatus 1.
        assertEquals(Arrays.asList("C", "1"), Arrays.asList(bill.getString("billstatus"), bill.getString("transferstatus")));
    }

    @Test
    void submitEffectLeavesEntriesAlreadyInEffect() {
        JSONObject world = world();
        entry(world, 212).put("entrybillstatus", "C");
        // Entry 212 is already at C and in transfer status 2 before the operation.
        entry(world, 212).put("transferstatus", "2");
        OperationResult result = run(world, BATCH, "submiteffect", Collections.emptyMap(), 201L);
        assertTrue(result.isSuccess());
        assertEquals("2", stored(APPLY, 212).getString("transferstatus"));
        // Entry 212 keeps status 2 and gets no occupation record.
        assertNull(occupation(212));
    }

    @Test
    void approvalAgreeOccupiesHeadcountForTheChangedEntriesOnly() {
        RunOperation.fill(world());
        DynamicObject batch = stored(BATCH, 201);
        // Only entry 212's effective date is changed, on the loaded object, which is then passed
        // straight to approvalagree.
        batch.getDynamicObjectCollection("entryentity").get(1).set("b_effectivedate", new Date(0L));
        OperationResult result = OperationServiceImpl.invoke("approvalagree", BATCH, new DynamicObject[] {batch}, null);
        assertTrue(result.isSuccess());
        // The unchanged entry 211 gets no occupation. The changed one gets 1.
        assertNull(occupation(211));
        assertEquals("1", occupation(212));
    }

    @Test
    void flowTerminateEndsEveryEntry() {
        JSONObject world = world();
        row(world, BATCH, 201).put("billstatus", "B");
        // Both entries start as occupied.
        occupied(world, 211, 212);
        OperationResult result = run(world, BATCH, "flowterminate", Collections.emptyMap(), 201L);
        assertTrue(result.isSuccess());
        assertEquals("F", stored(BATCH, 201).getString("billstatus"));
        DynamicObject bill = stored(APPLY, 212);
        assertEquals(Arrays.asList("F", "3"), Arrays.asList(bill.getString("billstatus"), bill.getString("transferstatus")));
        // Change record 904 from the world is removed, and 211's occupation drops to 0.
        assertNull(stored("hpfs_chgrecord", 904));
        assertEquals("0", occupation(211));
    }

    @Test
    void flowTerminateEndsABatchInApprovalAfterAFinishedOne() {
        JSONObject world = world();
        row(world, BATCH, 201).put("billstatus", "B");
        row(world, BATCH, 202).put("billstatus", "C");
        // Batch 202, already finished at C, comes first, and that does not stop 201 from being
        // terminated.
        OperationResult result = run(world, BATCH, "flowterminate", Collections.emptyMap(), 202L, 201L);
        assertTrue(result.isSuccess());
        assertEquals("C", stored(BATCH, 202).getString("billstatus"));
        assertEquals("F", stored(BATCH, 201).getString("billstatus"));
    }

    @Test
    void auditPutsTheEntriesIntoEffect() {
        JSONObject world = world();
        row(world, BATCH, 201).put("billstatus", "B");
        entry(world, 211).put("entrybillstatus", "B");
        // Entry 212 at F is left alone by the audit, and it is still F afterwards.
        entry(world, 212).put("entrybillstatus", "F");
        OperationResult result = run(world, BATCH, "audit", Collections.emptyMap(), 201L);
        assertTrue(result.isSuccess());
        assertEquals("C", stored(BATCH, 201).getString("billstatus"));
        DynamicObject effected = stored(APPLY, 211);
        // Entry 211 at B goes into effect: C, then transferstatus 2 and transfereffectstatus 2.
        assertEquals(Arrays.asList("C", "2", "2"), Arrays.asList(effected.getString("billstatus"),
                effected.getString("transferstatus"), effected.getString("transfereffectstatus")));
        assertEquals("F", stored(APPLY, 212).getString("billstatus"));
    }

    @Test
    void rollbackTerminatesEntriesNotInEffectAndDiscardsTheBatch() {
        JSONObject world = world();
        row(world, BATCH, 201).put("billstatus", "C");
        // Entry 211 is in effect, and 212 is only in transfer.
        entry(world, 211).put("transferstatus", "2");
        entry(world, 211).put("transfereffectstatus", "2");
        entry(world, 212).put("transferstatus", "1");
        OperationResult result = run(world, BATCH, "rollback", Collections.emptyMap(), 201L);
        assertTrue(result.isSuccess());
        assertEquals("F", stored(BATCH, 201).getString("billstatus"));
        assertEquals("3", stored(APPLY, 212).getString("transferstatus"));
        // 212 goes to terminated status 3 and 211 keeps 2, while the batch moves to F.
        assertEquals("2", stored(APPLY, 211).getString("transferstatus"));
    }

    @Test
    void rollbackNeedsAnEntryInEffectAndNoneSyncing() {
        JSONObject world = world();
        // In the base world, neither entry is in effect, and 212 is now syncing.
        entry(world, 212).put("transfereffectstatus", "1");
        OperationResult result = run(world, BATCH, "rollback", Collections.emptyMap(), 201L);
        List<String> messages = messages(result);
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).startsWith("TB201：单据中存在“同步中”的数据"));
        // Both conditions fail, and each message is prefixed with batch number TB201: first that a
        // syncing row exists, then that no row in effect exists.
        assertTrue(messages.get(1).startsWith("TB201：单据中不存在"));
    }
}
