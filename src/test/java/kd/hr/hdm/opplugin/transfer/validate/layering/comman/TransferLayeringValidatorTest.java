package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import static kd.hr.hdm.opplugin.transfer.TransferTestData.APPLY;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.BATCH;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.entry;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.messages;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.row;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.rule;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.run;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.stored;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.world;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.RunOperation;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Layering validators switched on by hrcs_bizrule rows, each on a bill that breaks its rule.
 */
class TransferLayeringValidatorTest {

    private static final String LAYERING = "kd.hr.hdm.opplugin.transfer.validate.layering.comman.";

    private static List<String> runWithRule(JSONObject world, String entity, String operation, String validator,
                                            Object... ids) {
        rule(world, entity, operation, LAYERING + validator);
        return messages(run(world, entity, operation, Collections.emptyMap(), ids));
    }

    /** A bill of the employee in transfer (transferstatus 1) other than the ones run on. */
    private static JSONObject inTransfer(JSONObject world, long id, long employeeId) {
        JSONObject bill = row(world, APPLY, id);
        bill.put("billno", "TA" + id);
        bill.put("transferstatus", "1");
        bill.put("bb_em_tid", JSONObject.parseObject("{\"id\": " + employeeId + "}"));
        return bill;
    }

    private static void fullHeadcount(JSONObject world, long orgId) {
        JSONObject plan = row(world, "haos_orgstaff", orgId);
        plan.put("adminorg", orgId);
        plan.put("staffnum", 1L);
        plan.put("usednum", 1L);
    }

    @Test
    void transferBillProcessingRefusesAnEmployeeAlreadyInTransfer() {
        JSONObject world = world();
        inTransfer(world, 104, 11).put("mid", JSONObject.parseObject("{\"id\": 201, \"billno\": \"TB201\"}"));
        assertEquals(Collections.singletonList("TA101：张三已处于调动流程中，批量调动单据编号为“TB201”，无法发起调动，请重新选择调动人员。"),
                runWithRule(world, APPLY, "submit", "TransferBillProcessingValidator", 101L));
    }

    @Test
    void posAndJobTransferBillRefusesASecondBillForTheSamePosition() {
        JSONObject world = world();
        row(world, APPLY, 101).put("aposition", JSONObject.parseObject("{\"id\": 41, \"boid\": 41}"));
        JSONObject other = inTransfer(world, 104, 11);
        other.put("mid", JSONObject.parseObject("{\"id\": 201}"));
        other.put("ba_po_adminorg", JSONObject.parseObject("{\"id\": 31, \"boid\": 31}"));
        other.put("ba_po_position", JSONObject.parseObject("{\"id\": 41, \"boid\": 41}"));
        assertEquals(Collections.singletonList("TA101：已存在相同岗位/职位的调动单据，请重新调整。"),
                runWithRule(world, APPLY, "submit", "PosAndJobTransferBillValidator", 101L));
    }

    @Test
    void batchTransferBillProcessingRefusesAnEntryEmployeeInAnotherTransfer() {
        JSONObject world = world();
        inTransfer(world, 104, 13);
        assertEquals(Collections.singletonList("TB201：王五已处于调动流程中，调动单据编号为“TA104”，不可重复发起。"),
                runWithRule(world, BATCH, "save", "batch.BatchTransferBillProcessingValidator", 201L));
    }

    @Test
    void batchEntryRepeatRefusesAnEmployeeTwice() {
        JSONObject world = world();
        entry(world, 212).put("bb_em_tid", JSONObject.parseObject("{\"id\": 13, \"name\": \"王五\"}"));
        entry(world, 212).put("transfertype", JSONObject.parseObject("{\"id\": 1020}"));
        assertEquals(Collections.singletonList("TB201：调动人员信息分录存在多条重复数据，请调整。"),
                runWithRule(world, BATCH, "save", "batch.BatchTransferEntryRepeatValidator", 201L));
    }

    @Test
    void batchChildBillStatusNamesTheEntriesAlreadyEnded() {
        JSONObject world = world();
        row(world, BATCH, 201).put("billstatus", "B");
        entry(world, 211).put("entrymodifytime", "2026-06-01 10:00:00");
        entry(world, 212).put("entrymodifytime", "2026-06-01 10:00:00");
        entry(world, 212).put("entrybillstatus", "F");
        assertEquals(Collections.singletonList("TB201：存在已离职人员：“孙七 E015”，请先”删除人员“后再进行批量调动申请的”flowterminate“。"),
                runWithRule(world, BATCH, "flowterminate", "terminationtransfer.BatchTransferChildBillStatusValidator", 201L));
    }

    @Test
    void batchChildBillStatusAsksToRefreshAnOutdatedPage() {
        JSONObject world = world();
        row(world, BATCH, 201).put("billstatus", "B");
        entry(world, 211).put("entrymodifytime", "2026-06-01 10:00:00");
        entry(world, 212).put("entrymodifytime", "2026-06-01 10:00:00");
        rule(world, BATCH, "flowterminate", LAYERING + "terminationtransfer.BatchTransferChildBillStatusValidator");
        RunOperation.fill(world);
        DynamicObject batch = stored(BATCH, 201);
        batch.getDynamicObjectCollection("entryentity").get(0).set("entrymodifytime", new java.util.Date());
        assertEquals(Collections.singletonList("TB201：数据已发生变化, 请刷新页面"), messages(OperationServiceHelper
                .executeOperate("flowterminate", BATCH, new DynamicObject[]{batch}, OperateOption.create())));
    }

    @Test
    void batchTerminateStatusRefusesADraftBatch() {
        assertEquals(Collections.singletonList("TB201：检测到当前单据状态为“暂存”，不可终止流程。"),
                runWithRule(world(), BATCH, "flowterminate", "terminationtransfer.BatchTransferTerminateStatusValidator", 201L));
    }

    @Test
    void batchTerminateStatusRefusesAnApprovedBatchWithNothingLeftToTerminate() {
        JSONObject world = world();
        row(world, BATCH, 201).put("billstatus", "C");
        assertEquals(Collections.singletonList("TB201：检测到当前单据状态为“审批通过”，且调动人员的调动状态均为“调动完成”或“调动终止”，不可终止调动。"),
                runWithRule(world, BATCH, "flowterminate", "terminationtransfer.BatchTransferTerminateStatusValidator", 201L));
    }

    @Test
    void transferTerminateStatusRefusesABillNotInTransfer() {
        assertEquals(Collections.singletonList("TA101：仅可对调动状态为“调动中/待生效”且调动同步结果不为“同步中”的单据操作“终止调动”。"),
                runWithRule(world(), APPLY, "terminate", "terminationtransfer.TransferTerminateStatusValidator", 101L));
    }

    @Test
    void staffInfoRefusesADraftWithoutHeadcount() {
        JSONObject world = world();
        fullHeadcount(world, 31);
        List<String> messages = runWithRule(world, APPLY, "save", "StaffInfoValidator", 101L, 102L);
        assertEquals(1, messages.size());
        assertEquals("TA101：“研发部”的编制已用完：编制数1，已使用1。", messages.get(0));
    }

    @Test
    void myTransferStaffInfoRefusesWithoutHeadcount() {
        JSONObject world = world();
        fullHeadcount(world, 31);
        assertEquals(Collections.singletonList("TA103：“研发部”的编制已用完：编制数1，已使用1。"),
                runWithRule(world, APPLY, "submit", "mytransfer.MyTransferStaffInfoValidator", 103L));
    }

    @Test
    void jobScmAsksForTheSchemeOfAJobWithSeveral() {
        JSONObject world = world();
        JSONObject job = row(world, "hbjm_jobhr", 51);
        job.put("jobscms", JSONObject.parseArray("[{\"fbasedataid\": {\"id\": 71}}, {\"fbasedataid\": {\"id\": 72}}]"));
        row(world, APPLY, 101).put("aevaluationjob", JSONObject.parseObject("{\"id\": 51}"));
        row(world, APPLY, 102).put("aevaluationjob", JSONObject.parseObject("{\"id\": 51}"));
        row(world, APPLY, 102).put("ajobscm", JSONObject.parseObject("{\"id\": 72}"));
        assertEquals(Collections.singletonList("TA101：请填写职位关联的职位体系方案。"),
                runWithRule(world, APPLY, "save", "JobScmValidator", 101L, 102L));
    }

    @Test
    void confirmStaffRefusesAnEffectiveDateMovedIntoAFullOrg() {
        JSONObject world = world();
        fullHeadcount(world, 31);
        rule(world, APPLY, "confirm", LAYERING + "TransferConfirmStaffValidator");
        RunOperation.fill(world);
        DynamicObject bill = stored(APPLY, 101);
        bill.set("b_effectivedate", new java.util.Date(0L));
        assertEquals(Collections.singletonList("TA101：“研发部”的编制已用完：编制数1，已使用1。"), messages(OperationServiceHelper
                .executeOperate("confirm", APPLY, new DynamicObject[]{bill}, OperateOption.create())));
    }
}
