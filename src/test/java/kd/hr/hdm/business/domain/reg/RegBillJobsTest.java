/*
 * Runs each operation of the single regularization bill, then checks the stored bill along with
 * the employee's process status and traces, workflow instances and change records. Bills come from
 * the support class's bill helper for employees 101 to 103, and postponeBill adds a refused
 * postponement. Each test fills bills, runs one operation on their ids with optional custom
 * parameters, and reloads. Some tests run submit or hrsupplysubmit first, because the later
 * terminate or remind acts on the workflow that step started; one drives such a sequence through
 * RunOperation and reads its printed report.
 */
package kd.hr.hdm.business.domain.reg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.RunOperation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * One test per job of the single regularization bill (hdm_regbasebill), run through the pipeline.
 */
class RegBillJobsTest extends RegTestSupport {

    /**
     * Adds opinion 1020 (the DISAGREE id), category 1030 (the POSTPHONE id) and a postpone date to
     * a bill for employee 101.
     */
    private static JSONObject postponeBill(long id, String billStatus) {
        JSONObject bill = bill(id, 101, billStatus);
        bill.put("regcomment", ref(1020));
        bill.put("regcategory", ref(1030));
        bill.put("postponedate", "2027-03-01");
        return bill;
    }

    @Test
    void saveStoresDraftWithPostponeAsk() {
        fill(REG, postponeBill(1001, ""));
        OperationResult result = run(REG, "save", new Object[]{1001L});
        assertTrue(result.isSuccess(), messages(result));
        // Save stores status A, derives the remark from postponedate and opens the postpone ask at
        // 1010, although neither of the last two was filled.
        DynamicObject bill = load(REG, 1001);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("1010", bill.getString("postponeaskresult"));
        assertEquals("延期转正，试用期延长至2027-03-01。", bill.getString("probationremark"));
        assertFalse(bill.getBoolean("ishandlesalary"));
    }

    @Test
    void openApiSaveStopsAtLicence() {
        fill(REG, bill(1002, 101, ""));
        // webapitag_of_datasource selects the open-API path, where the licence check fails and the
        // empty billstatus is kept.
        OperationResult result = run(REG, "save", new Object[]{1002L}, "webapitag_of_datasource", "true");
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("未检查到许可人员。"), messages(result));
        assertEquals("", load(REG, 1002).getString("billstatus"));
    }

    @Test
    void openApiSaveOfUnknownEmployeeStopsAtLicence() {
        JSONObject unknown = bill(1030, 101, "");
        // Bill 1030's card points at employee 109, which no other test uses; both bills fail the
        // licence check, each message prefixed by its number and joined by |.
        unknown.put("bb_em_tid", json("{\"id\":109,\"boid\":109}"));
        fill(REG, bill(1029, 102, ""), REG, unknown);
        OperationResult result = run(REG, "save", new Object[]{1029L, 1030L}, "webapitag_of_datasource", "true");
        assertEquals("REG-1029：未检查到许可人员。|REG-1030：未检查到许可人员。", messages(result));
    }

    @Test
    void openApiSaveChecksTheBillsAfterOneWithoutCardFields() {
        JSONObject unknown = bill(1031, 101, "");
        // The first bill fails the licence check, yet the second, for employee 103, is still
        // checked and gets both of its messages, employee left and no trial, joined by CRLF.
        unknown.put("bb_em_tid", json("{\"id\":109,\"boid\":109}"));
        fill(REG, unknown, REG, bill(1032, 103, ""));
        OperationResult result = run(REG, "save", new Object[]{1031L, 1032L}, "webapitag_of_datasource", "true");
        assertEquals("REG-1031：未检查到许可人员。|REG-1032：员工已离职，无法继续发起转正申请。\r\n无试用期信息，无法发起转正申请。",
                messages(result));
    }

    @Test
    void submitStartsWorkflow() {
        fill(REG, bill(1003, 101, "A"));
        OperationResult result = run(REG, "submit", new Object[]{1003L});
        // The workflow is looked up by the bill id as a string, the business key this submit is
        // expected to register.
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject bill = load(REG, 1003);
        assertEquals("B", bill.getString("billstatus"));
        assertTrue(bill.getBoolean("isexistsworkflow"));
        assertNotNull(bill.getDate("submittime"));
        assertNotNull(WorkflowServiceHelper.getProcessInstanceIdByBusinessKey("1003"));
        assertEquals("1010", processStatus(101));
        assertEquals("1020", traces(101));
    }

    @Test
    void submitEffectPushesPersonChange() {
        fill(REG, bill(1004, 101, "A"));
        // submiteffect bypasses the workflow: the bill type becomes 3, the QUICKSINGLE code,
        // business status 1030 awaits effect, and the change record links back through billid.
        OperationResult result = run(REG, "submiteffect", new Object[]{1004L});
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject bill = load(REG, 1004);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("3", bill.getString("regbilltype"));
        assertEquals("1030", bill.getString("regstatus"));
        assertEquals("-1", bill.getString("syncstatus"));
        assertEquals("1", bill.getString("perchgstatus"));
        DynamicObject record = load("hpfs_chgrecord", bill.getLong("affrecord"));
        assertEquals(1004L, record.getLong("billid"));
        assertEquals("1030", processStatus(101));
        assertEquals("1030", traces(101));
    }

    @Test
    void unsubmitBackToDraft() {
        JSONObject bill = bill(1005, 101, "B");
        // Starting from B with business status 1020, unsubmit returns the bill to A and 1010 and
        // adds trace 1040.
        bill.put("regstatus", "1020");
        fill(REG, bill);
        OperationResult result = run(REG, "unsubmit", new Object[]{1005L});
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("A", load(REG, 1005).getString("billstatus"));
        assertEquals("1010", load(REG, 1005).getString("regstatus"));
        assertEquals("1010", processStatus(101));
        assertEquals("1040", traces(101));
    }

    @Test
    void workflowRejectsToSubmitterOrEditor() {
        fill(REG, bill(1006, 101, "G"), REG, bill(1007, 102, "G"));
        // Reject to submitter gives D while reject to edit leaves G unchanged, and employee 101's
        // process status is 1010.
        assertTrue(run(REG, "wfrejecttosubmit", new Object[]{1006L}).isSuccess());
        assertTrue(run(REG, "wfrejecttoedit", new Object[]{1007L}).isSuccess());
        assertEquals("D", load(REG, 1006).getString("billstatus"));
        assertEquals("G", load(REG, 1007).getString("billstatus"));
        assertEquals("1010", processStatus(101));
    }

    @Test
    void workflowNotPassed() {
        fill(REG, bill(1008, 101, "G"));
        assertTrue(run(REG, "wfauditnotpass", new Object[]{1008L}).isSuccess());
        assertEquals("E", load(REG, 1008).getString("billstatus"));
        assertEquals("1010", processStatus(101));
    }

    @Test
    void effectSkipsAbandonedBills() {
        // Bill 1009 is refused by opinion and category, and 1010 is already F. Effect gives 1009
        // business status 1050 and a change record, while 1010 is expected at business status 1010
        // with affrecord 0.
        JSONObject refused = bill(1009, 101, "C");
        refused.put("regcomment", ref(1020));
        refused.put("regcategory", ref(1030));
        fill(REG, refused, REG, bill(1010, 102, "F"));
        OperationResult result = run(REG, "effect", new Object[]{1009L, 1010L});
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("1050", load(REG, 1009).getString("regstatus"));
        assertNotEquals(0L, load(REG, 1009).getLong("affrecord"));
        assertEquals("1010", load(REG, 1010).getString("regstatus"));
        assertEquals(0L, load(REG, 1010).getLong("affrecord"));
    }

    @Test
    void effectRetryRewritesChangeRecord() {
        // A failed sync ("0") already has change record 5001 linked. The retry rewrites that
        // record in place, so there is still only one record, now carrying employee 101, and sync
        // is set to -1.
        JSONObject bill = bill(1011, 101, "C");
        bill.put("regstatus", "1020");
        bill.put("syncstatus", "0");
        bill.put("affrecord", ref(5001));
        fill(REG, bill, "hpfs_chgrecord", json("{\"id\":5001,\"billid\":1011,\"billstatus\":\"A\"}"));
        assertTrue(run(REG, "effectretry", new Object[]{1011L}).isSuccess());
        assertEquals("-1", load(REG, 1011).getString("syncstatus"));
        assertEquals(5001L, load(REG, 1011).getLong("affrecord"));
        assertEquals(1L, all("hpfs_chgrecord").length);
        assertEquals(101L, load("hpfs_chgrecord", 5001).getLong("employee"));
    }

    @Test
    void afterEffectFinishesSyncedBillsAndReopensFailedOnes() {
        // Both bills await effect at 1030 and differ only in perchgstatus. "1" completes the bill
        // at 1040 with sync "1"; an empty value sends it back to 1020 with sync "0" and moves
        // employee 102's process status to 1020.
        JSONObject synced = bill(1012, 101, "C");
        synced.put("regstatus", "1030");
        synced.put("perchgstatus", "1");
        JSONObject failed = bill(1013, 102, "C");
        failed.put("regstatus", "1030");
        failed.put("perchgstatus", "");
        fill(REG, synced, REG, failed);
        assertTrue(run(REG, "aftereffect", new Object[]{1012L, 1013L}).isSuccess());
        assertEquals("1040", load(REG, 1012).getString("regstatus"));
        assertEquals("1", load(REG, 1012).getString("syncstatus"));
        assertTrue(load(REG, 1012).getString("perchgstatus").contains("10"));
        assertEquals("1020", load(REG, 1013).getString("regstatus"));
        assertEquals("0", load(REG, 1013).getString("syncstatus"));
        assertEquals("1020", processStatus(102));
    }

    @Test
    void terminateWithReasonEndsWorkflow() {
        fill(REG, bill(1014, 101, "A"));
        // Submit runs first so that terminate has a workflow to end; its result is not asserted.
        run(REG, "submit", new Object[]{1014L});
        // Terminate stores the reason and the terminating user, ends the workflow, sets F/1035 and
        // appends trace 1080 after the 1020 from submit.
        OperationResult result = run(REG, "donothing_terminate", new Object[]{1014L}, "termreason", "转岗");
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject bill = load(REG, 1014);
        assertEquals("F", bill.getString("billstatus"));
        assertEquals("1035", bill.getString("regstatus"));
        assertEquals("转岗", bill.getString("termreason"));
        assertEquals(1L, bill.getLong("termuser"));
        assertNull(WorkflowServiceHelper.getProcessInstanceIdByBusinessKey("1014"));
        assertEquals("1035", processStatus(101));
        assertEquals("1020,1080", traces(101));
    }

    @Test
    void terminateInFlowOnlyFromFlowStatuses() {
        fill(REG, bill(1015, 101, "G"), REG, bill(1016, 102, "A"), REG, bill(1033, 103, "C"));
        // 1015 at G is terminated but 1033 at C is left at C/1010; on 1016 at A the run reports
        // success without changing the bill.
        assertTrue(run(REG, "terminate_do", new Object[]{1015L, 1033L}).isSuccess());
        assertTrue(run(REG, "terminate_do", new Object[]{1016L}).isSuccess());
        assertEquals("F", load(REG, 1015).getString("billstatus"));
        assertEquals("A", load(REG, 1016).getString("billstatus"));
        assertEquals("C/1010", status(1033));
    }

    @Test
    void laborRelationChangeTerminates() {
        JSONObject done = bill(1018, 102, "C");
        done.put("regstatus", "1040");
        fill(REG, bill(1017, 101, "B"), REG, done);
        // The labor relation status and contractEndDate come in as parameters. Bill 1017, still in
        // flow, is terminated with labor relation 5 and its termdate taken from contractEndDate,
        // while the done bill 1018 at 1040 stays C.
        OperationResult result = run(REG, "rpc_donothing", new Object[]{1017L, 1018L},
                "ba_e_laborrelstatus", "5", "contractEndDate", "2026-12-31");
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject bill = load(REG, 1017);
        assertEquals("F", bill.getString("billstatus"));
        assertEquals("1035", bill.getString("regstatus"));
        assertEquals(5L, bill.getLong("ba_e_laborrelstatus"));
        assertEquals("2026-12-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("termdate")));
        assertEquals("C", load(REG, 1018).getString("billstatus"));
        assertEquals("1080", traces(101));
    }

    @Test
    void rollbackAbandonsBill() {
        // Rollback needs a done, synced bill (1040 and sync "1"). The bill ends at F/1035 with
        // sync -2 and perchgstatus "10", and keeps the reason given.
        JSONObject bill = bill(1019, 101, "C");
        bill.put("regstatus", "1040");
        bill.put("syncstatus", "1");
        fill(REG, bill);
        assertTrue(run(REG, "rollback", new Object[]{1019L}, "termreason", "误操作").isSuccess());
        DynamicObject stored = load(REG, 1019);
        assertEquals("F", stored.getString("billstatus"));
        assertEquals("1035", stored.getString("regstatus"));
        assertEquals("-2", stored.getString("syncstatus"));
        assertEquals("10", stored.getString("perchgstatus"));
        assertEquals("误操作", stored.getString("termreason"));
        assertEquals("1035", processStatus(101));
    }

    @Test
    void workflowReminderOnlyForBillsInFlow() {
        fill(REG, bill(1020, 101, "A"), REG, bill(1021, 102, "A"));
        // Only 1020 is submitted, so only it has a workflow; 1021 at A is refused because its
        // status is neither submitted nor in approval.
        run(REG, "submit", new Object[]{1020L});
        assertTrue(run(REG, "wfremind", new Object[]{1020L}, "remindreason", "请尽快审批").isSuccess());
        OperationResult refused = run(REG, "wfremind", new Object[]{1021L}, "remindreason", "请尽快审批");
        assertFalse(refused.isSuccess());
        assertTrue(messages(refused).contains("李四转正流程的单据状态不等于已提交或审批中"), messages(refused));
    }

    @Test
    void remindToConfirmPostponement() {
        // 1022 gets a workflow from hrsupplysubmit before its reminder. 1023 sits at G with the
        // postpone ask open but no workflow started, and its reminder is expected to fail with a
        // process error.
        JSONObject withFlow = postponeBill(1022, "A");
        JSONObject withoutFlow = postponeBill(1023, "G");
        withoutFlow.put("postponeaskresult", "1010");
        fill(REG, withFlow, REG, withoutFlow);
        assertTrue(run(REG, "hrsupplysubmit", new Object[]{1022L}).isSuccess());
        assertTrue(run(REG, "remindconfirmdelay", new Object[]{1022L}, "remindreason", "请确认延期").isSuccess());
        OperationResult failed = run(REG, "remindconfirmdelay", new Object[]{1023L}, "remindreason", "请确认延期");
        assertFalse(failed.isSuccess());
        assertEquals("P101：流程异常", messages(failed));
    }

    @Test
    void runnerSequenceRemindsOnTheProcessItsSubmitStarted() throws Exception {
        // System.out is swapped for an auto-flushing UTF-8 stream to capture the runner's report,
        // and the finally block restores the original stream even if the runner throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // RunOperation.main reads the run file at this path; the printed block for
            // hdm_regbasebill.remindconfirmdelay must read success: true, with LF line ends.
            RunOperation.main(new String[]{"src/test/resources/reg/runs/submit_remindconfirmdelay.json"});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text.contains("hdm_regbasebill.remindconfirmdelay:\nsuccess: true\n"), text);
    }

    @Test
    void hrSupplementChecksTheApplication() {
        JSONObject quit = bill(1024, 103, "A");
        // Employee 103's bill under category 1020 (NOMAL) gets both the employee-left and the
        // no-trial message, each naming the employee, and stays A.
        quit.put("regcategory", ref(1020));
        fill(REG, quit);
        OperationResult result = run(REG, "hrsupplement", new Object[]{1024L});
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("“王五”已离职，无法继续发起转正申请。"), messages(result));
        assertTrue(messages(result).contains("“王五”无试用期信息，无法发起转正申请。"), messages(result));
        assertEquals("A", load(REG, 1024).getString("billstatus"));
    }

    @Test
    void hrSupplementChecksEveryBill() {
        JSONObject quit = bill(1024, 103, "A");
        quit.put("regcategory", ref(1020));
        JSONObject first = bill(1034, 101, "A");
        first.put("regcategory", ref(1020));
        fill(REG, first, REG, quit);
        // The run result is not asserted: 1034 still moves to B while 1024 stays A, so a failing
        // bill holds back only itself.
        run(REG, "hrsupplement", new Object[]{1034L, 1024L});
        assertEquals("B", load(REG, 1034).getString("billstatus"));
        assertEquals("A", load(REG, 1024).getString("billstatus"));
    }

    @Test
    void registrarSubmitAsksForPostponeFeedback() {
        fill(REG, postponeBill(1025, "A"));
        // hrsupplysubmit moves the postponement to B and opens its postpone ask at 1010.
        assertTrue(run(REG, "hrsupplysubmit", new Object[]{1025L}).isSuccess());
        assertEquals("B", load(REG, 1025).getString("billstatus"));
        assertEquals("1010", load(REG, 1025).getString("postponeaskresult"));
    }

    @Test
    void selfSaveTakesLatestPostAndCategory() {
        // Bill 1026 has an effective date, no position and org 9. selfsave is expected to pick
        // category 1010 (INADVANCE), reset org to 1, fill position 501 and set creator 1.
        JSONObject bill = bill(1026, 101, "");
        bill.put("b_effectivedate", "2026-11-01");
        bill.remove("bb_po_position");
        bill.put("org", ref(9));
        fill(REG, bill);
        OperationResult result = run(REG, "selfsave", new Object[]{1026L});
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject stored = load(REG, 1026);
        assertEquals("A", stored.getString("billstatus"));
        assertEquals(1010L, stored.getLong("regcategory.id"));
        assertEquals(1L, stored.getLong("org.id"));
        assertEquals(501L, stored.getLong("bb_po_position.id"));
        assertEquals(1L, stored.getLong("creator_id"));
    }

    @Test
    void selfSubmitChecksCrossChanges() {
        // 1027's card gets a pre-actual date and assignment 201. 1028's card is employee 102 on
        // assignment 202, who has transfer record TR-1 of action 32, and rule 1 lists action 32 as
        // a cross action of action 31.
        JSONObject bill = bill(1027, 101, "A");
        bill.getJSONObject("bb_em_tid").put("preactualdate", "2026-12-01");
        bill.getJSONObject("bb_em_tid").put("assignment_id", 201);
        JSONObject crossed = bill(1028, 102, "A");
        crossed.put("bb_em_tid", json("{\"id\":102,\"name\":\"李四\",\"assignment_id\":202}"));
        fill(REG, bill, REG, crossed,
                "hpfs_crossvalidrule", json("{\"id\":1,\"affaction\":{\"id\":31},\"crossaction\":{\"id\":32},\"crossvalidnoti\":\"3\"}"),
                "hpfs_chgrecord", json("{\"id\":5101,\"employee\":{\"id\":102},\"affaction\":{\"id\":32,\"name\":\"调动\"},"
                        + "\"billno\":\"TR-1\",\"effectdate\":\"2026-12-20\"}"));
        // selfsubmit refuses only 1028, citing the transfer with its number, and 1028 stays A;
        // 1027 still goes to B with a workflow, category 1020 (NOMAL) and trace 1020.
        OperationResult result = run(REG, "selfsubmit", new Object[]{1027L, 1028L});
        assertEquals("REG-1028：检测到“李四”已发生“调动（TR-1）”，不可发起转正。", messages(result));
        DynamicObject stored = load(REG, 1027);
        assertEquals("B", stored.getString("billstatus"));
        assertTrue(stored.getBoolean("isexistsworkflow"));
        assertEquals(1020L, stored.getLong("regcategory.id"));
        assertNotNull(WorkflowServiceHelper.getProcessInstanceIdByBusinessKey("1027"));
        assertEquals("1020", traces(101));
        assertEquals("A", load(REG, 1028).getString("billstatus"));
    }
}
