/*
 * Builds the layering store afresh on each call of run, swaps in hrcs_bizrule rows for just the
 * validators named, runs the operation on the given ids and returns the sorted messages. Sorting
 * makes the expected lists independent of validator and bill order, and the last OperationResult
 * stays in a field for success checks. Tests cover save, confirm, batch save, flowterminate,
 * terminate, submit, submiteffect and rollback.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.RunOperation;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hdm.opplugin.transfer.validator.ValidatorTestData;

/**
 * The layering validators, switched on by hrcs_bizrule rows of the operation run, each reporting on the bill
 * of src/test/resources/transfer/layering.json that breaks its rule.
 */
class LayeringValidatorsTest {

    private static final String APPLY = "hdm_transferapply";

    private static final String BATCH = "hdm_transferbatch";

    /**
     * Short validator names get this prefix; names already starting with kd. are used as given.
     */
    private static final String PKG = "kd.hr.hdm.opplugin.transfer.validate.layering.comman.";

    /**
     * Overwritten by each run call, so a test reads it right after the run it means.
     */
    private OperationResult result;

    private List<String> run(String entity, String operation, Map<String, String> option, List<String> rules, Object... ids) {
        JSONObject store = ValidatorTestData.resource("transfer/layering.json");
        // Any hrcs_bizrule rows of the file are replaced, so only the listed validators apply;
        // e.g. "batch.BatchTransferEntryRepeatValidator" becomes PKG plus that name.
        store.put("hrcs_bizrule", ValidatorTestData.bizRules(entity, operation,
                rules.stream().map(rule -> rule.startsWith("kd.") ? rule : PKG + rule).toArray(String[]::new)));
        RunOperation.fill(store);
        RequestContext.get().setCurrUserId(1L);
        OperateOption operateOption = OperateOption.create();
        option.forEach(operateOption::setVariableValue);
        result = new OperationServiceImpl().localInvokeOperation(operation, entity, ids, operateOption);
        // Sorting by full text orders the messages by bill number first and keeps both TA524 texts
        // side by side.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).sorted()
                .collect(Collectors.toList());
    }

    /**
     * Eleven bills meet ten rules: 501 to 511 each break one, with 506 and 507 both caught by the
     * position-or-job effect date rule, so no key succeeds.
     */
    @Test
    void saveRulesOnTheTargetOrgCompanyPositionAndJob() {
        List<String> messages = run(APPLY, "save", Collections.emptyMap(), Arrays.asList("PositionAndJobTwoSelOneValidator",
                "OrgEffectDateValidator", "CompanyEffectDateValidator", "OrgEnableValidator", "CompanyEnableValidator",
                "PosOrJobEffectDateValidator", "PositionEnableValidator", "JobEnableValidator",
                "EvaluationJobEffectDateValidator", "JobScmValidator"),
                501L, 502L, 503L, 504L, 505L, 506L, 507L, 508L, 509L, 510L, 511L);
        assertEquals(Arrays.asList("TA501：“岗位”和“职位”不能同时为空，请至少填写一个。",
                "TA502：save失败：当前所选部门的最早生效日期晚于“2019-06-01”。",
                "TA503：save失败：当前所选公司的最早生效日期晚于“2019-06-01”。",
                "TA504：save失败，部门D34已禁用，请进行修改。",
                "TA505：save失败，公司C10已禁用，请进行修改。",
                "TA506：save失败：当前所选的“岗位”的最早生效日期晚于“2026-07-01”。",
                "TA507：save失败：当前所选的“职位”的最早生效日期晚于“2026-07-01”。",
                "TA508：save失败，岗位P48已禁用，请进行修改。",
                "TA509：save失败，职位J59已禁用，请进行修改。",
                "TA510：save失败：当前所选评定职位的最早生效日期晚于“2026-07-01”。",
                "TA511：请填写职位关联的职位体系方案。"), messages);
        assertFalse(result.isSuccess());
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    /**
     * Bill 524 breaks two rules and has two messages; the plan message for 523 shows staffnum and
     * usednum both at 1.
     */
    @Test
    void saveRulesOnTheEmployee() {
        List<String> messages = run(APPLY, "save", Collections.emptyMap(), Arrays.asList("DateCompareEntryDateValidator",
                "OrgAndEmpOrgValidator", "StaffInfoValidator", "PosAndJobTransferBillValidator",
                "PosAndJobTransferEmpPosValidator", "TransferBillProcessingValidator",
                "TransferStdPositionPermissionValidator"), 521L, 522L, 523L, 524L, 525L, 526L);
        assertEquals(Arrays.asList("TA521：调动日期需大于等于入职日期。",
                "TA522：人员不在单据的人事管理组织的管理权限范围内。",
                "TA523：“市场部”的编制已用完：编制数1，已使用1。",
                "TA524：周四已处于调动流程中，批量调动单据编号为“TB799”，无法发起调动，请重新选择调动人员。",
                "TA524：已存在相同岗位/职位的调动单据，请重新调整。",
                "TA525：周五在2026-07-01已存在相同岗位的任职，请重新调整。",
                "TA526：No planning permission on the organization D35."), messages);
    }

    /**
     * The donothing_confirm variable maps bill 606 to a date as a JSON string, and bill 601 fails
     * two rules.
     */
    @Test
    void confirmRules() {
        List<String> messages = run(APPLY, "confirm", Collections.singletonMap("donothing_confirm", "{\"606\":\"2026-09-01\"}"),
                Arrays.asList("BillStatusValidator", "TransferConfirmStaffValidator", "EmployeeQuitValidator",
                        "PositionAndJobIsEmptyValidator", "TransferStatusAndTransfereffectstatusValidator",
                        "confirmtoposition.EffectDateValidator"), 601L, 602L, 603L, 604L, 605L, 606L);
        assertEquals(Arrays.asList("TA601：confirm 失败，“郑一”的调动流程已终止。",
                "TA601：只能对调动状态为“待生效”且同步状态不为“同步中”的单据进行“确认到岗”操作。",
                "TA602：人事事务变动同步中，请勿重复操作。",
                "TA603： 郑三员工已离职, 不能进行confirm",
                "TA604：“实际调入岗位”或“实际调入任职职位”为空。",
                "TA605：实际调动日期需大于等于入职日期。",
                "TA606：“市场部”的编制已用完：编制数1，已使用1。"), messages);
    }

    /**
     * Both runs use the batch entity; the second starts from a fresh store with only the two
     * termination rules, and TB703 breaks both.
     */
    @Test
    void batchRules() {
        List<String> saveMessages = run(BATCH, "save", Collections.emptyMap(), Arrays.asList(
                "batch.BatchTransferEntryRepeatValidator", "batch.BatchTransferBillProcessingValidator"), 701L, 702L);
        assertEquals(Arrays.asList("TB701：调动人员信息分录存在多条重复数据，请调整。",
                "TB702：周四已处于调动流程中，批量调动单据编号为“TB799”，无法发起调动，请重新选择调动人员。"), saveMessages);
        List<String> terminateMessages = run(BATCH, "flowterminate", Collections.emptyMap(), Arrays.asList(
                "terminationtransfer.BatchTransferChildBillStatusValidator",
                "terminationtransfer.BatchTransferTerminateStatusValidator"), 703L, 704L);
        assertEquals(Arrays.asList("TB703：存在已离职人员：“吴三 E073”，请先”删除人员“后再进行批量调动申请的”flowterminate“。",
                "TB703：检测到当前单据状态为“暂存”，不可终止流程。",
                "TB704：检测到当前单据状态为“审批通过”，且调动人员的调动状态均为“调动完成”或“调动终止”，不可终止调动。"),
                terminateMessages);
    }

    /**
     * Bill 802 meets the terminate rule, so only 801 is reported; 901 fails the headcount rule and
     * 902 the company rule.
     */
    @Test
    void terminateSubmitAndRollbackRules() {
        assertEquals(Collections.singletonList("TA801：仅可对调动状态为“调动中/待生效”且调动同步结果不为“同步中”的单据操作“终止调动”。"),
                run(APPLY, "terminate", Collections.emptyMap(),
                        Collections.singletonList("terminationtransfer.TransferTerminateStatusValidator"), 801L, 802L));
        assertEquals(Arrays.asList("TA901：“市场部”的编制已用完：编制数1，已使用1。",
                "TA902：公司内调动时，调入公司应与调出公司相同，请重新选择调入部门。"),
                run(APPLY, "submit", Collections.emptyMap(), Arrays.asList("SubmitAndEffectStaffInfoValidator",
                        "mytransfer.AffactionAndCompanylValidator"), 901L, 902L));
        // submiteffect runs two plug-ins that add the rules: each rule still reports once
        assertEquals(Collections.singletonList("TA902：公司内调动时，调入公司应与调出公司相同，请重新选择调入部门。"),
                run(APPLY, "submiteffect", Collections.emptyMap(),
                        Collections.singletonList("mytransfer.AffactionAndCompanylValidator"), 902L));
        // The rollback validator sits in another package, so its full name is passed and left
        // unprefixed.
        assertEquals(Collections.singletonList("TA951：操作失败，员工冯五已发生其他业务申请（单据编号：HT1/RG1/PT1/TA952），请删除或终止后再撤回。"),
                run(APPLY, "rollback", Collections.emptyMap(),
                        Collections.singletonList("kd.hr.hdm.opplugin.transfer.validator.TransferRollbackValidator"), 951L));
    }
}
