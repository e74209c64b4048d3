/*
 * Runs the batch part-time bill's operations through the operation service and checks the state
 * left on the batch and on its rows. Each row of entryentity is read back as an
 * hdm_parttimeapplybill record under its row id. Each test fills the store with
 * PartTestSupport.fill, which also sets the current user to 7, runs one operation on batch 10 (or
 * on 10 and 11) and reads the records back with stored. Row statuses are compared as
 * billstatus/parttimestatus strings built by statuses.
 */
package kd.hr.hdm.opplugin.parttime;

import static kd.hr.hdm.opplugin.parttime.PartTestSupport.APPLY;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.BATCH;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.fill;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.messages;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.run;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

/**
 * The jobs of the batch part-time bill, whose rows are part-time apply bills.
 */
class BatchParttimeOpTest {

    /**
     * Single-quoted JSON fragment for employee 101, spliced into rows that need an employee.
     */
    private static final String EMP = "'bb_em_tid':{'id':101,'name':'Li Lei','empnumber':'E0101'}";

    private static String statuses(DynamicObject bill) {
        return bill.getString("billstatus") + "/" + bill.getString("parttimestatus");
    }

    @Test
    void saveFillsTheRowsOrgAndCompanyFields() {
        // Row 21 has org 11, which hbss_hrbuorgrel maps to hrbu 77, and company 31, whose boid is
        // 30 and whose sourcevid is 33. Row 22 has org 12, which has no relation row.
        fill("{'hbss_hrbuorgrel':[{'id':1,'adminorg':11,'hrbu':77,'businesstype':'hdm'}],"
                + "'haos_adminorghr':[{'id':11,'boid':11},{'id':31,'boid':30,'sourcevid':33},{'id':30,'boid':30},{'id':33,'boid':30}],"
                + "'hdm_batchparttimeapply':[{'id':10,'billstatus':'A','org':{'id':5},'entryentity':[{'id':21,"
                + "'ba_po_adminorg':{'id':11},'company':{'id':31}},{'id':22,'ba_po_adminorg':{'id':12}}]}]}");
        assertTrue(run(BATCH, "save", "{}", 10L).isSuccess());
        DynamicObject row = stored(APPLY, 21);
        // Traced against the data: entryorg 5 is the batch's org, ba_a_org 77 comes from org 11's
        // relation row, company_id 33 is company 31's sourcevid and companybo 30 is its boid. The
        // posstatus 1010 and postype 1020 are set by the save itself.
        assertEquals(Arrays.asList(1010L, 1020L, 5L, 77L, 33L, 30L), Arrays.asList(row.getLong("ba_po_posstatus"),
                row.getLong("ba_po_postype"), row.getLong("entryorg.id"), row.getLong("ba_a_org_id"),
                row.getLong("company_id"), row.getLong("companybo_id")));
        // Org 12 has no hbss_hrbuorgrel row, so row 22's ba_a_org stays 0.
        assertEquals(0L, stored(APPLY, 22).getLong("ba_a_org_id"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"submit", "submiteffect"})
    void submitStopsAtTheLicenceRefusalOfItsRows(String operation) {
        fill("{'hdm_batchparttimeapply':[{'id':10,'billno':'BP1','billstatus':'A','entryentity':[{'id':21,"
                + "'ebillno':'PT21','entrybillstatus':'A','b_effectivedate':'2020-03-01'," + EMP + "}]}]}");
        OperationResult result = run(BATCH, operation, "{}", 10L);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("PT21：未检查到许可人员。"), messages(result));
        // The refusal of row PT21 is reported against the batch id 10, not the row id 21.
        assertEquals(10L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        // Nothing is written on refusal: the batch stays A with issubmit unset, and its row stays
        // A.
        assertEquals("A", stored(BATCH, 10).getString("billstatus"));
        assertNull(stored(BATCH, 10).getString("issubmit"));
        assertEquals("A", stored(APPLY, 21).getString("billstatus"));
    }

    /**
     * Columns: the operation, the batch's expected billstatus, row 21's expected
     * billstatus/parttimestatus, and whether change record 501 still exists afterwards.
     */
    @ParameterizedTest
    @CsvSource({"unsubmit, A, A/0, false", "audit, C, C/0, true", "wfauditpass, C, C/0, true",
        "wfrejecttosubmit, G, G/0, false", "wfauditnotpass, E, E/-1, false"})
    void eventsSetTheBatchAndItsLiveRows(String operation, String batchStatus, String rowStatus, boolean recordKept) {
        // Row 21 is live and linked to record 501. Row 22 is already F/-1 and must come through
        // every operation unchanged.
        fill("{'hpfs_chgrecord':[{'id':501,'billno':'CR1'}],'hdm_batchparttimeapply':[{'id':10,'billstatus':'D','issubmit':'1',"
                + "'entryentity':[{'id':21,'entrybillstatus':'D','parttimestatus':'0','b_effectivedate':'2020-03-01','affrecord':501},"
                + "{'id':22,'entrybillstatus':'F','parttimestatus':'-1'}]}]}");
        assertTrue(run(BATCH, operation, "{}", 10L).isSuccess());
        assertEquals(batchStatus, stored(BATCH, 10).getString("billstatus"));
        assertEquals(rowStatus, statuses(stored(APPLY, 21)));
        assertEquals("F/-1", statuses(stored(APPLY, 22)));
        // Unsubmit, wfrejecttosubmit and wfauditnotpass delete record 501, while audit and
        // wfauditpass keep it.
        assertEquals(recordKept, ORM.create().loadSingle(501L, "hpfs_chgrecord") != null);
    }

    @Test
    void rollbackTerminatesTheBatchAndItsRows() {
        // Row 21 has synresult 3 and a part-time record ending 2099-12-31. Row 22 has synresult 2
        // and is linked to change record 502. Both end F/-1 after rollback.
        fill("{'hpfs_chgrecord':[{'id':502,'billno':'CR2'}],'hdm_batchparttimeapply':[{'id':10,'billstatus':'C','entryentity':["
                + "{'id':21,'ebillno':'PT21','entrybillstatus':'C','parttimestatus':'1','synresult':'3','ba_po_tid':{'id':900,'enddate':'2099-12-31'}," + EMP + "},"
                + "{'id':22,'ebillno':'PT22','entrybillstatus':'C','parttimestatus':'0','synresult':'2','affrecord':502," + EMP + "}]}]}");
        OperationResult result = run(BATCH, "rollback", "{'termreason':'wrong post'}", 10L);
        assertTrue(result.isSuccess());
        // The rollback reports allSuccess as the string true in the result's custom data.
        assertEquals("true", result.getCustomData().get("allSuccess"));
        DynamicObject batch = stored(BATCH, 10);
        // billstatus F, the termreason from the option, then termuser 7, which is the current user
        // that fill sets.
        assertEquals("Fwrong post7", batch.getString("billstatus") + batch.getString("termreason") + batch.getString("termuser"));
        assertEquals("F/-1", statuses(stored(APPLY, 21)));
        // Row 22 also receives the termreason, and its change record 502 is deleted.
        assertEquals("F/-1wrong post", statuses(stored(APPLY, 22)) + stored(APPLY, 22).getString("termreason"));
        assertNull(ORM.create().loadSingle(502L, "hpfs_chgrecord"));
    }

    @Test
    void rollbackRefusesSeveralBatchBills() {
        fill("{'hdm_batchparttimeapply':[{'id':10,'billno':'BP1','billstatus':'C'},{'id':11,'billno':'BP2','billstatus':'C'}]}");
        // With two batch ids in one call, each bill is refused under its own billno and neither is
        // changed.
        OperationResult result = run(BATCH, "rollback", "{}", 10L, 11L);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("BP1：为防止误操作，不支持批量操作“撤回”。", "BP2：为防止误操作，不支持批量操作“撤回”。"), messages(result));
        assertEquals("C", stored(BATCH, 10).getString("billstatus"));
    }

    @Test
    void rollbackRefusesABatchStillSyncing() {
        fill("{'hdm_batchparttimeapply':[{'id':10,'billno':'BP1','billstatus':'C','entryentity':[{'id':21,"
                + "'entrybillstatus':'C','parttimestatus':'0','synresult':'1'}]}]}");
        // Each failed check adds its own message for BP1, so the expected order is the syncing
        // check first and then the check for a row that may be rolled back.
        OperationResult result = run(BATCH, "rollback_validator", "{}", 10L);
        assertEquals(Arrays.asList("BP1：单据中存在“同步中”的数据，请执行完成后再进行撤回处理。",
                "BP1：单据中不存在兼职状态为“已兼职”且同步结果为“同步成功”的数据，无法操作撤回。"), messages(result));
    }

    @Test
    void terminateEndsTheBatchAndItsRows() {
        // Both rows are D/0, and terminate takes the batch and both rows to F, with -1 on each
        // row.
        fill("{'hdm_batchparttimeapply':[{'id':10,'billstatus':'D','entryentity':[{'id':21,'entrybillstatus':'D','parttimestatus':'0'},"
                + "{'id':22,'entrybillstatus':'D','parttimestatus':'0'}]}]}");
        assertTrue(run(BATCH, "terminate", "{}", 10L).isSuccess());
        assertEquals("F", stored(BATCH, 10).getString("billstatus"));
        assertEquals("F/-1", statuses(stored(APPLY, 21)));
        assertEquals("F/-1", statuses(stored(APPLY, 22)));
    }
}
