/*
 * Runs each operation of the single part-time apply bill through the operation service and checks
 * the bill fields, change record 501 and the workflow state left behind. Each test fills
 * hdm_parttimeapplybill rows, adding RECORD when a change record must exist, runs one operation
 * with PartTestSupport.run and reads the rows back with stored. day formats a stored date and
 * recordKept tells whether record 501 survived. Many assertions concatenate fields into one
 * string, such as billstatus, parttimestatus, termreason and termuser, where termuser 7 comes from
 * the current user that fill sets.
 */
package kd.hr.hdm.opplugin.parttime;

import static kd.hr.hdm.opplugin.parttime.PartTestSupport.APPLY;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.fill;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.messages;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.run;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * The jobs of the single part-time apply bill.
 */
class ParttimeApplyOpTest {

    /**
     * Single-quoted JSON fragment for employee 101, spliced into bills that must pass through the
     * licence check.
     */
    private static final String EMP = "'bb_em_tid':{'id':101,'name':'Li Lei','empnumber':'E0101'}";

    /**
     * A change record pair for the fill JSON. Bills link to it through affrecord 501, which
     * recordKept then looks up.
     */
    private static final String RECORD = "'hpfs_chgrecord':[{'id':501,'billno':'CR1'}]";

    private static String day(DynamicObject bill, String field) {
        // A missing date gives null. Otherwise the date is formatted as yyyy-MM-dd in the default
        // time zone, for example 2020-03-01.
        return bill.getDate(field) == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate(field));
    }

    private static boolean recordKept() {
        return ORM.create().loadSingle(501L, "hpfs_chgrecord") != null;
    }

    @ParameterizedTest
    @ValueSource(strings = {"submit", "submiteffect"})
    void submitStopsAtTheLicenceRefusal(String operation) {
        fill("{'hdm_parttimeapplybill':[{'id':1,'billno':'PT1','billstatus':'A','b_effectivedate':'2020-03-01'," + EMP + "}]}");
        OperationResult result = run(APPLY, operation, "{}", 1L);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("PT1：未检查到许可人员。"), messages(result));
        assertEquals("A", stored(APPLY, 1).getString("billstatus"));
        // A refused submit leaves synresult unset and starts no workflow for bill 1.
        assertNull(stored(APPLY, 1).getString("synresult"));
        assertFalse(WorkflowServiceHelper.inProcess("1"));
    }

    @Test
    void wfauditingMarksTheBillAsInWorkflow() {
        // wfauditing sets isexistsworkflow, which starts out false, to true.
        fill("{'hdm_parttimeapplybill':[{'id':1,'billstatus':'B','isexistsworkflow':false}]}");
        assertTrue(run(APPLY, "wfauditing", "{}", 1L).isSuccess());
        assertTrue(stored(APPLY, 1).getBoolean("isexistsworkflow"));
    }

    @Test
    void unsubmitResetsTheBillAndDiscardsItsChangeRecord() {
        // Bill 1 is B and linked to record 501. Unsubmit takes it back to A and deletes the
        // record.
        fill("{'hdm_parttimeapplybill':[{'id':1,'billstatus':'B','affrecord':501}]," + RECORD + "}");
        assertTrue(run(APPLY, "unsubmit", "{}", 1L).isSuccess());
        assertEquals("A", stored(APPLY, 1).getString("billstatus"));
        assertFalse(recordKept());
    }

    @Test
    void wfauditpassApprovesAndPutsTheBillsIntoEffectButLeavesTerminatedOnes() {
        // Bill 1 is D, effective 2020-03-01, with no start date. Bill 2 is D, effective
        // 2099-01-01, with start date 2098-12-01. Bill 3 is already F.
        fill("{'hdm_parttimeapplybill':[{'id':1,'billstatus':'D','b_effectivedate':'2020-03-01'},"
                + "{'id':2,'billstatus':'D','b_effectivedate':'2099-01-01','ba_po_startdate':'2098-12-01'},"
                + "{'id':3,'billstatus':'F','b_effectivedate':'2020-03-01'}]}");
        assertTrue(run(APPLY, "wfauditpass", "{}", 1L, 2L, 3L).isSuccess());
        // Bill 3 is passed in the same call but stays F.
        assertEquals("F", stored(APPLY, 3).getString("billstatus"));
        DynamicObject due = stored(APPLY, 1);
        DynamicObject future = stored(APPLY, 2);
        assertEquals("C0", due.getString("billstatus") + due.getString("parttimestatus"));
        assertEquals("C0", future.getString("billstatus") + future.getString("parttimestatus"));
        // Both bills become C/0 but differ in synresult. The 2020 bill gets 1 and its start date
        // copied from b_effectivedate, while the 2099 bill gets 0 and keeps its own start date
        // 2098-12-01.
        assertEquals("1", due.getString("synresult"));
        assertEquals("2020-03-01", day(due, "ba_po_startdate"));
        assertEquals("0", future.getString("synresult"));
        assertEquals("2098-12-01", day(future, "ba_po_startdate"));
    }

    @Test
    void effectKeepsAStartDateAlreadyGiven() {
        fill("{'hdm_parttimeapplybill':[{'id':1,'billstatus':'B','b_effectivedate':'2020-03-01','ba_po_startdate':'2020-02-01'}]}");
        // Effect on a B bill gives C, 0 and synresult 1, while the start date 2020-02-01 is kept
        // although the effective date is 2020-03-01.
        assertTrue(run(APPLY, "effect", "{}", 1L).isSuccess());
        DynamicObject bill = stored(APPLY, 1);
        assertEquals("C01", bill.getString("billstatus") + bill.getString("parttimestatus") + bill.getString("synresult"));
        assertEquals("2020-02-01", day(bill, "ba_po_startdate"));
    }

    @Test
    void wfauditnotpassInvalidatesTheBillAndDiscardsItsChangeRecord() {
        // Bill 1 is linked to record 501. wfauditnotpass sets its parttimestatus to -1 and deletes
        // the record.
        fill("{'hdm_parttimeapplybill':[{'id':1,'billstatus':'D','parttimestatus':'0','affrecord':501}]," + RECORD + "}");
        assertTrue(run(APPLY, "wfauditnotpass", "{}", 1L).isSuccess());
        assertEquals("-1", stored(APPLY, 1).getString("parttimestatus"));
        assertFalse(recordKept());
    }

    @Test
    void wfrejecttosubmitDiscardsTheChangeRecord() {
        // Only the record deletion is asserted here, not the bill's own fields.
        fill("{'hdm_parttimeapplybill':[{'id':1,'billstatus':'D','affrecord':501}]," + RECORD + "}");
        assertTrue(run(APPLY, "wfrejecttosubmit", "{}", 1L).isSuccess());
        assertFalse(recordKept());
    }

    @Test
    void aftereffectMarksTheSyncedBillsAndSwitchesTheOrgToItsVersion() {
        // Org 11 points to version 12 through sourcevid. Bill 1 has perchgstatus 1 and org 11,
        // while bill 2 has an empty perchgstatus.
        fill("{'haos_adminorghr':[{'id':11,'boid':11,'sourcevid':12},{'id':12,'boid':11,'name':'Sales v2'}],"
                + "'hdm_parttimeapplybill':[{'id':1,'parttimestatus':'0','perchgstatus':'1','ba_po_adminorg':{'id':11,'boid':11}},"
                + "{'id':2,'parttimestatus':'0','perchgstatus':''}]}");
        assertTrue(run(APPLY, "aftereffect", "{}", 1L, 2L).isSuccess());
        DynamicObject synced = stored(APPLY, 1);
        // Bill 1 ends with parttimestatus 1 and synresult 3, while bill 2, with empty
        // perchgstatus, ends with 0 and 2.
        assertEquals("13", synced.getString("parttimestatus") + synced.getString("synresult"));
        // perchgstatus grows from 1 to the list 1,2,3,10, compared after splitting on commas.
        assertEquals(Arrays.asList("1", "2", "3", "10"), Arrays.asList(synced.getString("perchgstatus").split(",")));
        // Bill 1's org moves from 11 to 12, the sourcevid of org 11.
        assertEquals(12L, synced.getLong("ba_po_adminorg_id"));
        assertEquals("02", stored(APPLY, 2).getString("parttimestatus") + stored(APPLY, 2).getString("synresult"));
    }

    @Test
    void discardTerminatesTheWorkflowAndInvalidatesTheBills() {
        fill("{'hdm_parttimeapplybill':[{'id':1,'billstatus':'D','affrecord':501},{'id':2,'billstatus':'C'}]," + RECORD + "}");
        // A workflow is started for bill 1 first, so that discard has a process to end.
        WorkflowServiceHelper.start(APPLY, stored(APPLY, 1));
        assertTrue(run(APPLY, "discard", "{'termreason':'moved'}", 1L, 2L).isSuccess());
        DynamicObject discarded = stored(APPLY, 1);
        // F, -1, the termreason moved, and termuser 7.
        assertEquals("F-1moved7", discarded.getString("billstatus") + discarded.getString("parttimestatus")
                + discarded.getString("termreason") + discarded.getString("termuser"));
        assertFalse(WorkflowServiceHelper.inProcess("1"));
        assertFalse(recordKept());
        // Bill 2, which was C, keeps its billstatus, but its parttimestatus becomes -1.
        assertEquals("C-1", stored(APPLY, 2).getString("billstatus") + stored(APPLY, 2).getString("parttimestatus"));
    }

    @Test
    void terminateEndsTheBillInProcessButNotTheDraftAfterIt() {
        fill("{'hdm_parttimeapplybill':[{'id':1,'billstatus':'B','parttimestatus':'0'},{'id':2,'billstatus':'A','parttimestatus':'0'}]}");
        // The B bill ends as F/-1, while the A bill passed with it stays A/0.
        assertTrue(run(APPLY, "terminate", "{}", 1L, 2L).isSuccess());
        assertEquals("F-1", stored(APPLY, 1).getString("billstatus") + stored(APPLY, 1).getString("parttimestatus"));
        assertEquals("A0", stored(APPLY, 2).getString("billstatus") + stored(APPLY, 2).getString("parttimestatus"));
    }

    @Test
    void terminateEndsTheBillInProcessAfterADraft() {
        fill("{'hdm_parttimeapplybill':[{'id':1,'billstatus':'A','parttimestatus':'0'},{'id':2,'billstatus':'B','parttimestatus':'0'}]}");
        // The same pair in the opposite order gives the same outcome, so the result does not
        // depend on the bills' order in the call.
        assertTrue(run(APPLY, "terminate", "{}", 1L, 2L).isSuccess());
        assertEquals("A0", stored(APPLY, 1).getString("billstatus") + stored(APPLY, 1).getString("parttimestatus"));
        assertEquals("F-1", stored(APPLY, 2).getString("billstatus") + stored(APPLY, 2).getString("parttimestatus"));
    }

    @Test
    void rollbackTerminatesASyncedPartTime() {
        // A C bill with parttimestatus 1, synresult 3 and a part-time record ending 2099-12-31,
        // which the rollback accepts.
        fill("{'hdm_parttimeapplybill':[{'id':1,'billstatus':'C','parttimestatus':'1','synresult':'3',"
                + "'ba_po_tid':{'id':900,'enddate':'2099-12-31'}}]}");
        assertTrue(run(APPLY, "rollback", "{'termreason':'wrong post'}", 1L).isSuccess());
        DynamicObject bill = stored(APPLY, 1);
        assertEquals("F-1wrong post7", bill.getString("billstatus") + bill.getString("parttimestatus")
                + bill.getString("termreason") + bill.getString("termuser"));
    }

    @Test
    void rollbackRefusesAnUnsyncedOrEndedPartTime() {
        // Synresult 2 and a part-time record ending 2020-12-31 each fail a separate check, giving
        // two messages for PT1. The bill stays C/1.
        fill("{'hdm_parttimeapplybill':[{'id':1,'billno':'PT1','billstatus':'C','parttimestatus':'1','synresult':'2',"
                + "'ba_po_tid':{'id':900,'enddate':'2020-12-31'}}]}");
        OperationResult result = run(APPLY, "rollback", "{}", 1L);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("PT1：只能对兼职状态为“已兼职”且同步结果为“同步成功”的单据操作“撤回”。", "PT1：员工兼职已终止，不能撤回。"),
                messages(result));
        assertEquals("C1", stored(APPLY, 1).getString("billstatus") + stored(APPLY, 1).getString("parttimestatus"));
    }

    @Test
    void rollbackValidatorOnlyChecks() {
        fill("{'hdm_parttimeapplybill':[{'id':1,'billstatus':'C','parttimestatus':'1','synresult':'3'}]}");
        // The check-only operation passes on a C/1/3 bill and writes nothing.
        assertTrue(run(APPLY, "rollback_validator", "{}", 1L).isSuccess());
        assertEquals("C1", stored(APPLY, 1).getString("billstatus") + stored(APPLY, 1).getString("parttimestatus"));
    }

    @Test
    void afterrollbackWindsTheBillsBackByStatus() {
        // Four bills with billstatus B, C, A and E, all with parttimestatus 0, each wound back by
        // its own status.
        String bills = "[{'id':1,'billstatus':'B','parttimestatus':'0'},{'id':2,'billstatus':'C','parttimestatus':'0'},"
                + "{'id':3,'billstatus':'A','parttimestatus':'0'},{'id':4,'billstatus':'E','parttimestatus':'0'}]";
        fill("{'hdm_parttimeapplybill':" + bills + "}");
        assertTrue(run(APPLY, "afterrollback", "{}", 1L, 2L, 3L, 4L).isSuccess());
        // the bills are read as hdm_baseparttimebill: the terminate's -1 is overwritten by the copy loaded before it
        assertEquals("F0", stored(APPLY, 1).getString("billstatus") + stored(APPLY, 1).getString("parttimestatus"));
        // Bill 2 keeps billstatus C, but its parttimestatus becomes -1.
        assertEquals("C-1", stored(APPLY, 2).getString("billstatus") + stored(APPLY, 2).getString("parttimestatus"));
        // Bill 3 ends as F with parttimestatus -1 and blaborrelstatus 1080.
        assertEquals("F-11080", stored(APPLY, 3).getString("billstatus") + stored(APPLY, 3).getString("parttimestatus")
                + stored(APPLY, 3).getString("blaborrelstatus"));
        // Bill 4, which was E, is left unchanged at E/0.
        assertEquals("E0", stored(APPLY, 4).getString("billstatus") + stored(APPLY, 4).getString("parttimestatus"));
    }
}
