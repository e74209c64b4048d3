/*
 * Exercises the batch regularization bill, one operation per test. Each test builds batches with
 * row and batch, seeds them with fill and runs an operation on chosen batch ids. It then reloads
 * the batch and the bills behind its rows, and often checks the employees' process status and
 * traces as well. Row ids reappear as REG bills after the run.
 */
package kd.hr.hdm.business.domain.reg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * One test per job of the batch regularization bill (hdm_batchregbill), whose entry rows are
 * hdm_regbasebill bills.
 */
class BatchRegJobsTest extends RegTestSupport {

    /** An entry row made from a single bill: its status, number and org under the row's names. */
    static JSONObject row(long id, long employeeId, String billStatus) {
        // Because remove returns the old value, each of the three keys is moved to its entry name
        // rather than copied; every other bill field keeps its own name.
        JSONObject row = bill(id, employeeId, billStatus);
        row.put("entrybillstatus", row.remove("billstatus"));
        row.put("ebillno", row.remove("billno"));
        row.put("entryorg", row.remove("org"));
        return row;
    }

    static JSONObject batch(long id, String billStatus, JSONObject... rows) {
        // Each batch sits on org 1 with issubmit "0"; BREG-<id> is the prefix that this batch's
        // messages start with, and passing no rows gives an empty entryentity, as batch 2011 uses.
        JSONObject batch = json("{\"org\":{\"id\":1},\"issubmit\":\"0\"}");
        batch.put("id", id);
        batch.put("billno", "BREG-" + id);
        batch.put("billstatus", billStatus);
        JSONArray entries = new JSONArray();
        for (JSONObject row : rows) {
            entries.add(row);
        }
        batch.put("entryentity", entries);
        return batch;
    }

    @Test
    void saveSubmitAndSubmitEffectStopAtLicence() {
        JSONObject row = row(3001, 101, "A");
        // Row 3001 loses its number so that the final null check shows none of the failed runs
        // assigned one.
        row.remove("ebillno");
        fill(BATCH, batch(2001, "", row, row(3002, 102, "A")));
        // Save, submit and submiteffect must each fail in the same way: one licence line per
        // employee in row order, each ended by CRLF, after a single batch-number prefix.
        for (String operation : new String[]{"save", "submit", "submiteffect"}) {
            OperationResult result = run(BATCH, operation, new Object[]{2001L});
            assertFalse(result.isSuccess());
            assertEquals("BREG-2001：“张三”未检查到许可人员。\r\n“李四”未检查到许可人员。\r\n", messages(result));
        }
        assertEquals("", load(BATCH, 2001).getString("billstatus"));
        assertNull(load(REG, 3001).getString("billno"));
    }

    @Test
    void unsubmitReturnsBillsToWaiting() {
        JSONObject rejected = row(3004, 102, "B");
        // Row 3004 is already at business status 1050, so unsubmit leaves it at B/1050 while row
        // 3003 returns to A/1010.
        rejected.put("regstatus", "1050");
        fill(BATCH, batch(2002, "B", row(3003, 101, "B"), rejected));
        OperationResult result = run(BATCH, "unsubmit", new Object[]{2002L});
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject batch = load(BATCH, 2002);
        assertEquals("A", batch.getString("billstatus"));
        assertEquals("0", batch.getString("issubmit"));
        assertEquals("A/1010", status(3003));
        assertEquals("B/1050", status(3004));
        // Only employee 101, whose row was reset, gets process status 1010 and trace 1040;
        // employee 102, from the row left alone, gets neither.
        assertEquals("1010", processStatus(101));
        assertEquals("1040", traces(101));
        assertNull(processStatus(102));
        assertEquals("", traces(102));
    }

    @Test
    void workflowPassDatesRefusedBills() {
        JSONObject refused = row(3006, 102, "G");
        // The refused row carries opinion 1020, the DISAGREE id, and has no effective date; audit
        // pass must supply that date, yet both rows still end at C with business status 1010.
        refused.put("regcomment", ref(1020));
        refused.remove("b_effectivedate");
        fill(BATCH, batch(2003, "G", row(3005, 101, "G"), refused));
        OperationResult result = run(BATCH, "wfauditpass", new Object[]{2003L});
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("C", load(BATCH, 2003).getString("billstatus"));
        assertNotNull(load(REG, 3006).getDate("b_effectivedate"));
        assertEquals("C/1010", status(3005));
        assertEquals("C/1010", status(3006));
    }

    @Test
    void workflowNotPassedAndRejectToSubmitter() {
        // fill takes repeated pairs of entity and data, so two one-row batches are stored together
        // and each workflow operation runs on its own batch.
        fill(BATCH, batch(2004, "G", row(3007, 101, "G")), BATCH, batch(2005, "G", row(3008, 102, "G")));
        assertTrue(run(BATCH, "wfauditnotpass", new Object[]{2004L}).isSuccess());
        assertTrue(run(BATCH, "wfrejecttosubmit", new Object[]{2005L}).isSuccess());
        assertEquals("E", load(BATCH, 2004).getString("billstatus"));
        assertEquals("D", load(BATCH, 2005).getString("billstatus"));
        assertEquals("E/1010", status(3007));
        assertEquals("D/1010", status(3008));
        assertEquals("1010", processStatus(101));
        assertEquals("1010", processStatus(102));
    }

    @Test
    void terminateEndsBatchWorkflowAndRowsOfEachSelectedBatch() {
        fill(BATCH, batch(2011, "B"), BATCH, batch(2009, "B", row(3014, 101, "B"), row(3015, 102, "B")),
                BATCH, batch(2010, "A", row(3016, 101, "A")));
        // Only batch 2009 gets a workflow, so the null lookup afterwards shows that terminate
        // ended its instance.
        WorkflowServiceHelper.start(BATCH, load(BATCH, 2009));
        // 2011 has no row to terminate and 2010 is in temporary storage: each is passed over, 2009 is terminated
        OperationResult result = run(BATCH, "terminate", new Object[]{2011L, 2009L, 2010L}, "termreason", "组织调整");
        // No success check is made here; the only message comes from 2010, and the termreason
        // parameter reaches 2009 and row 3015 but not 2010.
        assertEquals("BREG-2010：检测到当前单据状态为“暂存”，无需终止流程。", messages(result));
        assertNull(load(BATCH, 2010).getString("termreason"));
        DynamicObject batch = load(BATCH, 2009);
        assertEquals("F", batch.getString("billstatus"));
        assertEquals("组织调整", batch.getString("termreason"));
        assertNull(WorkflowServiceHelper.getProcessInstanceIdByBusinessKey("2009"));
        assertEquals("F", load(REG, 3014).getString("billstatus"));
        assertEquals("1035", load(REG, 3015).getString("regstatus"));
        assertEquals("组织调整", load(REG, 3015).getString("termreason"));
    }

    @Test
    void terminateInFlowAbandonsEveryRow() {
        fill(BATCH, batch(2006, "B", row(3009, 101, "B"), row(3010, 102, "B")));
        OperationResult result = run(BATCH, "terminate_do", new Object[]{2006L});
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("F", load(BATCH, 2006).getString("billstatus"));
        assertEquals("F", load(REG, 3009).getString("billstatus"));
        assertEquals("1035", load(REG, 3010).getString("regstatus"));
        assertEquals("1035", processStatus(102));
        assertEquals("1080", traces(101));
    }

    @Test
    void rollbackTerminatesUnsyncedRowsAndRollsBackDoneOnes() {
        // Row 3011 is done and synced (1040, syncstatus "1"); row 3012 still awaits effect at 1030
        // and points at change record 5002, seeded in the same fill.
        JSONObject done = row(3011, 101, "C");
        done.put("regstatus", "1040");
        done.put("syncstatus", "1");
        JSONObject pending = row(3012, 102, "C");
        pending.put("regstatus", "1030");
        pending.put("affrecord", ref(5002));
        fill(BATCH, batch(2007, "C", done, pending), "hpfs_chgrecord", json("{\"id\":5002,\"billid\":3012,\"billstatus\":\"A\"}"));
        OperationResult result = run(BATCH, "rollback", new Object[]{2007L}, "termreason", "批量误操作");
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject batch = load(BATCH, 2007);
        assertEquals("F", batch.getString("billstatus"));
        assertEquals("批量误操作", batch.getString("termreason"));
        // Rollback deletes the pending row's change record and ends both rows at F/1035, whatever
        // state each started in.
        assertNull(load("hpfs_chgrecord", 5002));
        assertEquals("F/1035", status(3011));
        assertEquals("F/1035", status(3012));
        assertEquals("1035", processStatus(101));
        assertEquals("1035", processStatus(102));
    }

    @Test
    void rollbackRefusedWithoutDoneRows() {
        // Without the 1040 and syncstatus "1" settings of the previous test, the row does not
        // count as done and synced, so rollback is refused with one message under the batch
        // number.
        fill(BATCH, batch(2008, "C", row(3013, 101, "C")));
        OperationResult result = run(BATCH, "rollback", new Object[]{2008L});
        assertEquals("BREG-2008：单据中不存在转正状态为“已转正”和“不予转正”且同步结果为“同步成功”的数据，无法操作撤回。", messages(result));
    }
}
