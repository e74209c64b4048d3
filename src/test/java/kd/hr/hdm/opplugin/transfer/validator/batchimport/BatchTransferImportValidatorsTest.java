/*
 * Imports sheet rows into the entry of batch 301 through EntryImportHost running
 * BatchTransferEntryImportOp, and checks the per-row messages and which employees were kept.
 * importRows fills the store from import.json, replaces its hrcs_bizrule rows with rows for the
 * classes given, sets the current user, and keeps the loaded batch in a field so that
 * importedEmployees can read its entry afterwards. Fixed validators always run, while rule
 * validators run only when their class is listed. The controlled variant also adds the
 * evaluationjobisctr parameter.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.RunOperation;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.hr.hdm.opplugin.transfer.BatchTransferEntryImportOp;
import kd.hr.hdm.opplugin.transfer.validator.ValidatorTestData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.core.EntryImportHost;

/**
 * The batch-import validators at work: rows of a sheet imported into the batch bill's entry through the
 * multi-entry import host running BatchTransferEntryImportOp (src/test/resources/transfer/import.json).
 */
class BatchTransferImportValidatorsTest {

    /** The start of a row of employee 34 into department 31 (the fields of a case follow). */
    private static final String ROW = "{\"bb_em_tid\": {\"id\": 34}, \"aorg\": {\"id\": 31, \"boid\": 31}, \"transferdate\": \"2026-07-01\", ";

    /**
     * Set by each importRows call and read by importedEmployees, so importedEmployees must follow
     * an import in the same test.
     */
    private DynamicObject batch;

    /**
     * rows names an array of the resource, such as "rows" or "rows2".
     */
    private Map<Integer, String> importRows(String rows, String... rules) {
        return importRows(ValidatorTestData.resource("transfer/import.json"), rows, rules);
    }

    /** Imports the rows given as JSON objects, with the evaluation job tied to the post when controlled. */
    private Map<Integer, String> importRows(boolean controlled, String rows, String... rules) {
        JSONObject input = ValidatorTestData.resource("transfer/import.json");
        // The rows text is a comma-separated list of JSON objects without the outer brackets,
        // which are added here.
        input.put("given", JSON.parseArray("[" + rows + "]"));
        // Switches the evaluationjobisctr parameter of app hdm to "1" before the store is filled,
        // so only controlled imports see it.
        if (controlled) {
            input.getJSONObject("store").put("hdm_appparam",
                    JSON.parseArray("[{\"id\": 1, \"app\": \"hdm\", \"paramkey\": \"evaluationjobisctr\", \"paramvalue\": \"1\"}]"));
        }
        return importRows(input, "given", rules);
    }

    private Map<Integer, String> importRows(JSONObject input, String rows, String... rules) {
        // The bizrule table is replaced, not extended: with no classes given it is empty and no
        // rule validator runs.
        input.getJSONObject("store").put("hrcs_bizrule", ValidatorTestData.bizRules("hdm_transferapply", "save", rules));
        RunOperation.fill(input.getJSONObject("store"));
        // User 1 is set before loading and importing, so the permission checks of the rule
        // validators see that user.
        RequestContext.get().setCurrUserId(1L);
        batch = ORM.create().loadSingle(301L, "hdm_transferbatch");
        ImportLog log = EntryImportHost.importEntry(new BatchTransferEntryImportOp(), batch, "entryentity",
                input.getJSONArray(rows).toJavaList(JSONObject.class));
        // Keyed by start index and sorted. When several logs share a row, their messages are
        // joined with " | " in log order, as in the expected texts for rows 2 to 4 below.
        return log.getRowLogs().stream().collect(Collectors.toMap(l -> l.getStartIndex(), l -> l.getMsg(),
                (a, b) -> a + " | " + b, TreeMap::new));
    }

    private List<Long> importedEmployees() {
        DynamicObjectCollection rows = batch.getDynamicObjectCollection("entryentity");
        // Employee ids of the entry rows kept by the import, in entry order.
        return rows.stream().map(row -> row.getLong("bb_em_tid.id")).collect(Collectors.toList());
    }

    @Test
    void fixedValidatorsFillTheRowsAndRefuseAPositionOutsideTheOrgCompanyMismatchAndCrossedChanges() {
        // No rule classes: only the fixed validators run. Rows 2, 3 and 5 are refused and
        // employees 11 and 14 are kept.
        Map<Integer, String> messages = importRows("rows");
        Map<Integer, String> expected = new TreeMap<>();
        expected.put(2, "跨公司调动时，调入公司应与调出公司不同，请重新选择调入部门。");
        expected.put(3, "检测到“王五”已发生离职（QT901），不可发起调动。");
        expected.put(5, "调入部门下不存在所填写的调入岗位。");
        assertEquals(expected, messages);
        assertEquals(Arrays.asList(11L, 14L), importedEmployees());
        // The first kept row is completed by the import: out company 8, out position 1201, in
        // department and job copied to the ba_po fields, and entry bill status "A".
        DynamicObject row = batch.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(8L, row.getLong("bcompany.id"));
        assertEquals(1201L, row.getLong("bb_po_tid.id"));
        assertEquals(31L, row.getLong("ba_po_adminorg.id"));
        assertEquals(51L, row.getLong("ba_po_job.id"));
        assertEquals("A", row.getString("entrybillstatus"));
    }

    @Test
    void ruleValidatorsRunOnlyWhenTheirBusinessRuleIsEnabled() {
        String layering = "kd.hr.hdm.opplugin.transfer.validate.layering.comman.";
        // With these five rules on, row 4 is refused too and rows 2 and 3 get a second message, so
        // only employee 11 stays.
        Map<Integer, String> messages = importRows("rows", layering + "PositionAndJobTwoSelOneValidator",
                layering + "OrgEnableValidator", layering + "TransferBillProcessingValidator",
                layering + "DateCompareEntryDateValidator", "kd.hr.hpfs.opplugin.validators.OrgAndEmpOrgValidator");
        Map<Integer, String> expected = new TreeMap<>();
        expected.put(2, "调动日期需大于等于入职日期。 | 跨公司调动时，调入公司应与调出公司不同，请重新选择调入部门。");
        expected.put(3, "人员不在单据的人事管理组织的管理权限范围内。 | 检测到“王五”已发生离职（QT901），不可发起调动。");
        expected.put(4, "“岗位”和“职位”不能同时为空，请至少填写一个。 | 导入失败，部门D32已禁用，请进行修改。"
                + " | 赵六已处于调动流程中，调动单据编号为“TA401”，不可重复发起。");
        expected.put(5, "调入部门下不存在所填写的调入岗位。");
        assertEquals(expected, messages);
        assertEquals(Arrays.asList(11L), importedEmployees());
    }

    @Test
    void ruleValidatorsOnTheTargetOrgCompanyPositionAndJob() {
        String layering = "kd.hr.hdm.opplugin.transfer.validate.layering.comman.";
        // Eleven class names get the layering prefix. Rows 2 to 13 of "rows2" each fail one check
        // and employee 30 alone is kept, with real company 8.
        Map<Integer, String> messages = importRows("rows2", Arrays.asList("OrgEffectDateValidator",
                "CompanyEffectDateValidator", "PosOrJobEffectDateValidator", "EvaluationJobEffectDateValidator",
                "PosAndJobTransferBillValidator", "PosAndJobTransferEmpPosValidator", "CompanyEnableValidator",
                "PositionEnableValidator", "JobEnableValidator", "JobScmValidator", "TransferStdPositionPermissionValidator")
                .stream().map(rule -> layering + rule).toArray(String[]::new));
        Map<Integer, String> expected = new TreeMap<>();
        expected.put(2, "部门“财务部”无所属公司，请重新选择调入部门。");
        expected.put(3, "导入失败，公司C9已禁用，请进行修改。");
        expected.put(4, "部门的最早生效日期晚于“2026-07-01”。");
        expected.put(5, "当前所选的“岗位”的最早生效日期晚于“2026-07-01”。");
        expected.put(6, "当前所选的“职位”的最早生效日期晚于“2026-07-01”。");
        expected.put(7, "当前所选评定职位的最早生效日期晚于 “2026-07-01”。");
        expected.put(8, "导入失败，岗位P48已禁用，请进行修改。");
        expected.put(9, "导入失败，职位J59已禁用，请进行修改。");
        expected.put(10, "请填写职位关联的职位体系方案。");
        expected.put(11, "已存在相同岗位/职位的调动单据，请重新调整。");
        expected.put(12, "陈41在2026-07-01已存在相同岗位的任职，请重新调整。");
        expected.put(13, "No planning permission on the organization 39.");
        assertEquals(expected, messages);
        assertEquals(Arrays.asList(30L), importedEmployees());
        assertEquals(8L, batch.getDynamicObjectCollection("entryentity").get(0).getLong("arealitycompany.id"));
    }

    /** The row of employee 34 with these fields comes in with no message. */
    private void assertImportedAlone(boolean controlled, String fields) {
        // ROW is left open, so the fields are appended and the object is closed here. The row must
        // give no message and be the only one kept.
        assertTrue(importRows(controlled, ROW + fields + "}").isEmpty());
        assertEquals(Arrays.asList(34L), importedEmployees());
    }

    @Test
    void aPlanDateBesideTheTransferDateTakesTheTransferDate() {
        // The plan date differs from the transfer date. After the import both equal the transfer
        // date.
        importRows(false, ROW + "\"ajob\": {\"id\": 51, \"boid\": 51}, \"plandate\": \"2026-08-01\"}");
        DynamicObject row = batch.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(Arrays.asList(java.sql.Date.valueOf("2026-07-01"), java.sql.Date.valueOf("2026-07-01")),
                Arrays.asList(row.getDate("transferdate"), row.getDate("plandate")));
    }

    @Test
    void aDisabledJobIsFoundByItsBoidThoughItsVersionIdDiffers() {
        // Job version 592 belongs to job 58, and the message names J58, so the enable check looks
        // the job up by boid and not by id.
        Map<Integer, String> messages = importRows(false, ROW + "\"ajob\": {\"id\": 592, \"boid\": 58}}",
                "kd.hr.hdm.opplugin.transfer.validate.layering.comman.JobEnableValidator");
        assertEquals("导入失败，职位J58已禁用，请进行修改。", messages.get(1));
    }

    @Test
    void aJobMatchesThePositionsJobByBoidThoughItsVersionIdDiffers() {
        // Version 511 of job 51 with position 44 comes in cleanly, so the job is compared with the
        // position's job by boid.
        assertImportedAlone(false, "\"aposition\": {\"id\": 44, \"boid\": 44}, \"ajob\": {\"id\": 511, \"boid\": 51}");
    }

    @Test
    void underControlAJoblessPositionWithoutAGradeSchemeIsImported() {
        assertImportedAlone(true, "\"aposition\": {\"id\": 45, \"boid\": 45}");
    }

    @Test
    void underControlAJoblessPositionWithoutALevelSchemeIsImported() {
        assertImportedAlone(true, "\"aposition\": {\"id\": 47, \"boid\": 47}");
    }

    @Test
    void aPositionWithoutJobOrSchemesLeavesTheControlOnForTheNextRows() {
        // Under control, the first row's position 41 has no job or schemes. The second row's
        // evaluation job 56 still differs from its job 51 and is refused with the J51 rule, so the
        // control is not turned off after the first row.
        Map<Integer, String> messages = importRows(true, ROW + "\"aposition\": {\"id\": 41, \"boid\": 41}}, {\"bb_em_tid\": {\"id\": 30},"
                + " \"aorg\": {\"id\": 31, \"boid\": 31}, \"transferdate\": \"2026-07-01\", \"ajob\": {\"id\": 51, \"boid\": 51, \"number\": \"J51\"},"
                + " \"aevaluationjob\": {\"id\": 56, \"boid\": 56}}");
        assertEquals("已配置评定信息受任职信息控制，即员工任职到“J51”，评定职位也应为“J51”。", messages.get(2));
    }
}
