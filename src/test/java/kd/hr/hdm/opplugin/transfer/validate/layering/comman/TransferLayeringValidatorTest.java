/*
 * Runs transfer operations with one hrcs_bizrule row switching on a validator class from the
 * layering package, then compares the refusal messages or the stored result. Each test starts from
 * a fresh world out of TransferTestData and changes only the rows its case needs. Most tests add
 * the rule row and run in one step through runWithRule. The outdated-page and flow-terminate cases
 * call the operation services directly, because they need an in-memory bill that differs from the
 * stored one, or a bill saved first by its own save.
 */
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
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Layering validators switched on by hrcs_bizrule rows, on the branches that go through the transfer services:
 * a single bill in transfer, an outdated batch page, the headcount check of the self-service bills.
 */
class TransferLayeringValidatorTest {

    /**
     * Package prefix that is joined with a relative class name, such as
     * "batch.BatchTransferBillProcessingValidator", to give the serviceclass of the rule row.
     */
    private static final String LAYERING = "kd.hr.hdm.opplugin.transfer.validate.layering.comman.";

    /**
     * The rule row is written into the world before run is called, so the operation sees it. The
     * operation runs with no option variables and returns only the message texts.
     */
    private static List<String> runWithRule(JSONObject world, String entity, String operation, String validator,
                                            Object... ids) {
        rule(world, entity, operation, LAYERING + validator);
        return messages(run(world, entity, operation, Collections.emptyMap(), ids));
    }

    @Test
    void batchTransferBillProcessingRefusesAnEntryEmployeeInAnotherTransfer() {
        JSONObject world = world();
        // Apply bill 104, numbered TA104, is put in transfer status "1" for employee 13. The
        // expected refusal names TA104, so the validator finds the batch's entry employee on that
        // other bill.
        JSONObject other = row(world, APPLY, 104);
        other.put("billno", "TA104");
        other.put("transferstatus", "1");
        other.put("bb_em_tid", JSONObject.parseObject("{\"id\": 13}"));
        assertEquals(Collections.singletonList("TB201：王五已处于调动流程中，调动单据编号为“TA104”，不可重复发起。"),
                runWithRule(world, BATCH, "save", "batch.BatchTransferBillProcessingValidator", 201L));
    }

    @Test
    void batchChildBillStatusAsksToRefreshAnOutdatedPage() {
        JSONObject world = world();
        row(world, BATCH, 201).put("billstatus", "B");
        // Both entries get the same fixed modify time. After filling, only entry 0 of the loaded
        // batch gets the current time, so the bill handed to the operation no longer matches the
        // store.
        entry(world, 211).put("entrymodifytime", "2026-06-01 10:00:00");
        entry(world, 212).put("entrymodifytime", "2026-06-01 10:00:00");
        rule(world, BATCH, "flowterminate", LAYERING + "terminationtransfer.BatchTransferChildBillStatusValidator");
        // The store is filled before stored() loads the batch, so the batch carries the fixed
        // modify times set above.
        RunOperation.fill(world);
        DynamicObject batch = stored(BATCH, 201);
        batch.getDynamicObjectCollection("entryentity").get(0).set("entrymodifytime", new java.util.Date());
        assertEquals(Collections.singletonList("TB201：数据已发生变化, 请刷新页面"), messages(OperationServiceHelper
                .executeOperate("flowterminate", BATCH, new DynamicObject[]{batch}, OperateOption.create())));
    }

    @Test
    void batchSavedByItsSaveIsFlowTerminatedWithTheChildBillStatusRuleOn() {
        JSONObject world = world();
        row(world, BATCH, 201).put("billstatus", "B");
        rule(world, BATCH, "flowterminate", LAYERING + "terminationtransfer.BatchTransferChildBillStatusValidator");
        // Saving first leaves the batch as its own save stores it. A flowterminate by id then
        // passes the child-bill-status rule with no message and moves billstatus to "F".
        run(world, BATCH, "save", Collections.emptyMap(), 201L);
        assertEquals(Collections.emptyList(), messages(new OperationServiceImpl().localInvokeOperation("flowterminate",
                BATCH, new Object[]{201L}, OperateOption.create())));
        assertEquals("F", stored(BATCH, 201).getString("billstatus"));
    }

    @Test
    void myTransferStaffInfoRefusesWithoutHeadcount() {
        JSONObject world = world();
        // Headcount plan for department 31 with a staff number of 1 and 1 already used, so no
        // place is left. The refusal quotes both numbers.
        JSONObject plan = row(world, "haos_orgstaff", 1);
        plan.put("adminorg", 31L);
        plan.put("staffnum", 1L);
        plan.put("usednum", 1L);
        assertEquals(Collections.singletonList("TA103：“研发部”的编制已用完：编制数1，已使用1。"),
                runWithRule(world, APPLY, "submit", "mytransfer.MyTransferStaffInfoValidator", 103L));
    }
}
