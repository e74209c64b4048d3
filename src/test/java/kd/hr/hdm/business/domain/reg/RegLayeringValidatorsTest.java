/*
 * Checks the messages that regularization validators produce when an enabled hrcs_bizrule row
 * names them for an entity and operation. Each case builds the rule row with rule, stores it with
 * the case's bill rows through check, runs the operation through the operation service and
 * compares the joined messages with the expected text. Some cases then rerun the same stored bill
 * with the ignorewarn option, showing that a warning can be passed while an error cannot.
 */
package kd.hr.hdm.business.domain.reg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * The validators that enabled hrcs_bizrule rows switch on: each reports on a bill that breaks its rule.
 */
class RegLayeringValidatorsTest extends RegTestSupport {

    /**
     * Package prefix that rule joins to a validator's simple name to form serviceclass. For
     * example, RegBillInProcessValidator becomes
     * kd.hr.hdm.opplugin.reg.validator.layering.RegBillInProcessValidator. The batch cases pass
     * "batch." plus the name, so their classes resolve one package deeper.
     */
    private static final String LAYERING = "kd.hr.hdm.opplugin.reg.validator.layering.";

    private static JSONObject rule(String entity, String operation, String validator) {
        JSONObject rule = json("{\"enable\":\"1\"}");
        // The id is derived from the entity, operation and validator triple, so the same triple
        // always gives the same id. The hash is cast to long before Math.abs because Math.abs of
        // the int Integer.MIN_VALUE stays negative, while as a long it becomes 2147483648.
        rule.put("id", Math.abs((long) (entity + operation + validator).hashCode()));
        rule.put("entity", entity);
        rule.put("applyoperation", operation);
        // The rule points to a library row with fixed id 1 whose serviceclass carries the full
        // class name built from LAYERING.
        rule.put("bizrulelibrary", json("{\"id\":1,\"serviceclass\":\"" + LAYERING + validator + "\"}"));
        return rule;
    }

    /** Runs the operation with only this rule switched on and returns the messages. */
    private static String check(String entity, String operation, String validator, long id, Object... data) {
        // fill reads its arguments as entity/row pairs, so the rule pair takes slots 0 and 1 and
        // the caller's pairs are copied from slot 2 on. The caller must therefore pass an even
        // number of data items.
        Object[] all = new Object[data.length + 2];
        all[0] = "hrcs_bizrule";
        all[1] = rule(entity, operation, validator);
        System.arraycopy(data, 0, all, 2, data.length);
        fill(all);
        // Only the bill under test is run; its id is boxed to a Long inside the Object array.
        return messages(run(entity, operation, new Object[]{id}));
    }

    @Test
    void terminateRefusesDraft() {
        // Bill 1201 has billstatus A, and the expected message is prefixed by the billno REG-1201
        // that bill builds from the id.
        assertEquals("REG-1201：检测到当前单据状态为“暂存”，无需终止流程。",
                check(REG, "donothing_terminate", "RegAppBillTerminateValidator", 1201, REG, bill(1201, 101, "A")));
    }

    @Test
    void billInProcessBlocksOrWarns() {
        // Both bills belong to employee 101. Saving 1202 is refused and the message names the
        // other bill, 1203.
        assertEquals("REG-1202：“张三”已有进行中的转正单（REG-1203），不可重复发起转正。",
                check(REG, "save", "RegBillInProcessValidator", 1202, REG, bill(1202, 101, "A"), REG, bill(1203, 101, "B")));
        // This call runs without check, so the store still holds both bills and the in-process
        // rule from the previous fill. With ignorewarn set to false, saving 1203 yields a message
        // about the draft 1202 instead of a refusal.
        OperationResult warned = run(REG, "save", new Object[]{1203L}, "ignorewarn", "false");
        assertEquals("REG-1203：“张三”已有暂存的转正单（REG-1202）。", messages(warned));
        // The level is only reachable on OperateErrorInfo, hence the cast. Warning is the level
        // that ignorewarn lets through.
        assertEquals(ErrorLevel.Warning, ((OperateErrorInfo) warned.getAllErrorOrValidateInfo().get(0)).getLevel());
        // With ignorewarn set to true, the same save succeeds, so the warning alone does not block
        // it.
        assertTrue(run(REG, "save", new Object[]{1203L}, "ignorewarn", "true").isSuccess());
    }

    @Test
    void effectDateNotBeforeCompanyOrgPositionOrJob() {
        JSONObject bill = bill(1204, 101, "C");
        bill.put("acompany", json("{\"id\":11,\"boid\":11}"));
        bill.put("ba_po_adminorg", json("{\"id\":401,\"boid\":401}"));
        bill.put("ba_po_job", json("{\"id\":601,\"boid\":601}"));
        // The bill's b_effectivedate is the 2026-12-01 default from bill. It is earlier than each
        // stored date: company 11 at 2027-01-01, org 401 at 2026-12-02 and job 601 at 2026-12-05.
        // Each of the three validators below therefore reports its own date.
        Object[] data = {REG, bill, "haos_adminorghrf7", json("{\"id\":11,\"boid\":11,\"firstbsed\":\"2027-01-01\"}"),
            "haos_adminorghrf7", json("{\"id\":401,\"boid\":401,\"firstbsed\":\"2026-12-02\"}"),
            "hbjm_jobhr", json("{\"id\":601,\"boid\":601,\"firstbsed\":\"2026-12-05\"}")};
        assertEquals("REG-1204：“实际转正日期”应晚于或等于“公司”的最早生效日期2027-01-01。",
                check(REG, "effect", "RegCompanyEffectDateValidator", 1204, data));
        // The same data array is reused, and each check refills the store with a different rule
        // row.
        assertEquals("REG-1204：“实际转正日期”应晚于或等于“部门”的最早生效日期2026-12-02。",
                check(REG, "effect", "RegOrgEffectDateValidator", 1204, data));
        assertEquals("REG-1204：“实际转正日期”应晚于或等于“职位”的生效日期2026-12-05。",
                check(REG, "effect", "RegJobPositionEffectDateValidator", 1204, data));
    }

    @Test
    void effectDateAfterExpectedDate() {
        JSONObject bill = bill(1205, 101, "A");
        // The effective date 2026-12-15 is later than the 2026-12-01 preactualdate that bill sets,
        // which is the case this validator questions.
        bill.put("b_effectivedate", "2026-12-15");
        assertEquals("REG-1205：实际转正日期晚于预转正日期，可能会有用工风险，是否继续发起转正？",
                check(REG, "submit", "RegEffectDateAfterPreActualDateValidator", 1205, REG, bill));
        // Confirming with ignorewarn set to true lets the submit through. The messages are passed
        // as the failure text so that any leftover refusal shows up.
        OperationResult confirmed = run(REG, "submit", new Object[]{1205L}, "ignorewarn", "true");
        assertTrue(confirmed.isSuccess(), messages(confirmed));
    }

    @Test
    void crossChangeBlocksSubmit() {
        // The cross rule pairs affaction 31, which every bill from bill carries, with crossaction
        // 32. The change record gives employee 101 an action 32 named 调动 under billno TR-1,
        // effective 2026-12-20, and the expected message quotes that name and billno.
        assertEquals("REG-1206：检测到“张三”已发生“调动（TR-1）”，不可发起转正。",
                check(REG, "submit", "RegEmployeeCrossValidator", 1206, REG, bill(1206, 101, "A"),
                        "hpfs_crossvalidrule", json("{\"id\":1,\"affaction\":{\"id\":31},\"crossaction\":{\"id\":32},\"crossvalidnoti\":\"3\"}"),
                        "hpfs_chgrecord", json("{\"id\":5101,\"employee\":{\"id\":101},\"affaction\":{\"id\":32,\"name\":\"调动\"},"
                                + "\"billno\":\"TR-1\",\"effectdate\":\"2026-12-20\"}")));
    }

    @Test
    void quitAndTrialChecks() {
        // Employee 103 is built by bill exactly like the others, so both expected messages depend
        // on that employee's rows in world.json.
        assertEquals("REG-1207：“王五”已离职，无法继续发起转正申请。",
                check(REG, "submit", "RegEmployeeQuitValidator", 1207, REG, bill(1207, 103, "A")));
        assertEquals("REG-1207：“王五”无试用期信息，无法发起转正申请。",
                check(REG, "submit", "RegTrialInfoValidator", 1207, REG, bill(1207, 103, "A")));
        // The preactualdate 2026-11-20 replaces the 2026-12-01 default. On save, the same
        // trial-info validator that refused 1207 on submit now reports a mismatch instead.
        JSONObject moved = bill(1208, 101, "A");
        moved.put("preactualdate", "2026-11-20");
        assertEquals("REG-1208：“张三”的预计转正日期与试用期信息不一致。",
                check(REG, "save", "RegTrialInfoValidator", 1208, REG, moved));
    }

    @Test
    void positionOrJobRequiredUnlessRefused() {
        JSONObject bill = bill(1209, 101, "A");
        bill.put("ba_po_adminorg", ref(401));
        bill.put("acompany", ref(11));
        assertEquals("REG-1209：“岗位”和“职位”不能同时为空，请至少填写一个。",
                check(REG, "save", "RegJobPositionMustValidator", 1209, REG, bill));
        // The only change from the refused case is regcomment 1020 in place of the default 1010.
        // After it, the validator reports nothing and messages returns an empty string.
        bill.put("regcomment", ref(1020));
        assertEquals("", check(REG, "save", "RegJobPositionMustValidator", 1209, REG, bill));
    }

    @Test
    void employeeAppliedBillNotSubmittedByHr() {
        JSONObject bill = bill(1210, 101, "A");
        // regbilltype 1 replaces the default 2 that bill sets, and submit is then refused.
        bill.put("regbilltype", "1");
        assertEquals("REG-1210：员工申请的转正单暂不支持PC端代提交。",
                check(REG, "submit", "RegRepresentSubmitValidator", 1210, REG, bill));
    }

    @Test
    void batchRulesReportPerBill() {
        JSONObject otherOrg = BatchRegJobsTest.row(3102, 102, "A");
        otherOrg.put("entryorg", ref(9));
        // The batch's four rows are for employees 101, 102, 103 and 101 again. The repeat, the org
        // and the in-process cases below rely on this: row 3102 alone has entryorg 9, and employee
        // 101 has two rows.
        JSONObject batch = BatchRegJobsTest.batch(2101, "A", BatchRegJobsTest.row(3101, 101, "A"), otherOrg,
                BatchRegJobsTest.row(3103, 103, "A"), BatchRegJobsTest.row(3104, 101, "A"));
        // One licence line per row, in row order. Every batch expectation ends with this block as
        // a second message after "|", whichever rule is enabled.
        String licence = "“张三”未检查到许可人员。\r\n“李四”未检查到许可人员。\r\n“王五”未检查到许可人员。\r\n“张三”未检查到许可人员。\r\n";
        String batchRules = "batch.";
        assertEquals("BREG-2101：“张三”在待转正人员中重复。\r\n|BREG-2101：" + licence,
                check(BATCH, "submit", batchRules + "BatchRegDataRepeatValidator", 2101, BATCH, batch));
        assertEquals("BREG-2101：“李四”的组织与批量转正单的组织不一致。\r\n|BREG-2101：" + licence,
                check(BATCH, "submit", batchRules + "BatchRegOrgEqualValidator", 2101, BATCH, batch));
        assertEquals("BREG-2101：“王五”已离职，无法继续发起转正申请。\r\n|BREG-2101：" + licence,
                check(BATCH, "submit", batchRules + "BatchRegEmployeeQuitValidator", 2101, BATCH, batch));
        assertEquals("BREG-2101：“王五”无试用期信息，无法发起转正申请。\r\n|BREG-2101：" + licence,
                check(BATCH, "submiteffect", batchRules + "BatchRegTrialInfoValidator", 2101, BATCH, batch));
        // Employee 101's stored bill 3201 is reported once for each of the employee's two rows.
        assertEquals("BREG-2101：“张三”已有进行中的转正单（REG-3201），不可重复发起转正。\r\n"
                        + "“张三”已有进行中的转正单（REG-3201），不可重复发起转正。\r\n|BREG-2101：" + licence,
                check(BATCH, "submit", batchRules + "BatchRegBillInProcessValidator", 2101, BATCH, batch, REG, bill(3201, 101, "B")));
        // The first 15 characters are exactly the first licence line, “张三”未检查到许可人员。 followed by
        // \r\n. This batch holds only row 3101, so only that line is expected.
        assertEquals("BREG-2101：检测到“张三”已发生“调动（TR-1）”，不可发起转正。\r\n|BREG-2101：" + licence.substring(0, 15),
                check(BATCH, "submit", batchRules + "BatchRegEmployeeCrossValidator", 2101,
                        BATCH, BatchRegJobsTest.batch(2101, "A", BatchRegJobsTest.row(3101, 101, "A")),
                        "hpfs_crossvalidrule", json("{\"id\":1,\"affaction\":{\"id\":31},\"crossaction\":{\"id\":32},\"crossvalidnoti\":\"3\"}"),
                        "hpfs_chgrecord", json("{\"id\":5101,\"employee\":{\"id\":101},\"affaction\":{\"id\":32,\"name\":\"调动\"},"
                                + "\"billno\":\"TR-1\",\"effectdate\":\"2026-12-20\"}")));
        // The batch is built with an empty row array, which is the case the minimum-employee rule
        // refuses on save.
        assertEquals("BREG-2102：待转正人员信息不能为空，发起批量转正申请时至少存在一行完整的待转正人员信息。",
                check(BATCH, "save", batchRules + "BatchRegMinEmployeeValidator", 2102,
                        BATCH, BatchRegJobsTest.batch(2102, "A", new JSONObject[0])));
    }
}
