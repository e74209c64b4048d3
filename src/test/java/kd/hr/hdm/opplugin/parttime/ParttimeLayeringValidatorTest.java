/*
 * Switches on one layering validator at a time by storing an enabled hrcs_bizrule row, whose
 * bizrulelibrary serviceclass names the validator class for an entity and operation. The test then
 * submits a part-time apply bill built to break that validator's rule. Every submit of an apply
 * bill in this data also ends with the licence refusal, so a validator that passes leaves only
 * that message. The other tests cover cases that must pass, duplicates within one run,
 * warning-level cross checks, and a rule on the batch bill's save.
 */
package kd.hr.hdm.opplugin.parttime;

import static kd.hr.hdm.opplugin.parttime.PartTestSupport.APPLY;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.BATCH;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.fill;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.messages;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.entity.operate.result.OperationResult;

/**
 * The validators that hrcs_bizrule rows switch on, each on a bill that breaks its rule.
 */
class ParttimeLayeringValidatorTest {

    /**
     * Expected last for bill PT1 in every apply-bill submit here.
     */
    private static final String LICENCE = "PT1：未检查到许可人员。";

    /**
     * The JSON object is left unclosed so that callers can append fields, or close it and start a
     * second bill, before adding the final brace. The bill starts 2020-03-01 for employee 101,
     * with admin org 11 and standard position 41, which belongs to org 11.
     */
    private static final String BILL = "{'id':1,'billno':'PT1','billstatus':'A','b_effectivedate':'2020-03-01',"
            + "'bb_em_tid':{'id':101,'name':'Li Lei'},'affaction':{'id':1101},'ba_po_adminorg':{'id':11,'boid':11,'number':'D11'},"
            + "'ba_po_position':{'id':41,'boid':41,'isstandardpos':'1','adminorg':{'id':11}}";

    /**
     * Returns just the hrcs_bizrule entry, with no braces. Callers splice it straight after "{",
     * and any further data text has to begin with a comma.
     */
    private static String rule(String entity, String operation, String validator) {
        return "'hrcs_bizrule':[{'id':1,'entity':'" + entity + "','applyoperation':'" + operation + "','enable':'1',"
                + "'bizrulelibrary':{'id':1,'serviceclass':'kd.hr.hdm.opplugin.parttime.validator.layering.single." + validator + "'}}]";
    }

    /** Submits bill 1 (and the bills given) with the validator switched on for the apply bill's submit. */
    private static OperationResult submit(String validator, String data, String bills) {
        // data starts with a comma. bills is the comma-separated content of the apply-bill array.
        // Only bill 1 is submitted.
        fill("{" + rule(APPLY, "submit", validator) + data + ",'hdm_parttimeapplybill':[" + bills + "]}");
        return run(APPLY, "submit", "{}", 1L);
    }

    /**
     * Each case gives the validator's simple name, extra store data, text appended to BILL, and
     * the expected message without the PT1 prefix. Worked example: entry date 2021-01-01 is after
     * the bill's start, 2020-03-01, so the entry-date check fails. In the repeat case, the tail
     * closes bill 1 and opens bill PT2, which is in effect with the same org and position. PT2's
     * closing brace comes from the test method.
     */
    static Stream<Arguments> brokenRules() {
        return Stream.of(
            Arguments.of("BEffectiveDateEntryDateValidator", ",'hrpi_empentrel':[{'id':1,'employee':{'id':101},"
                + "'entrydate':'2021-01-01','iscurrentdata':true}]", "", "“兼职开始日期”应晚于或等于入职日期2021-01-01。"),
            Arguments.of("BEffectiveDatePositionValidator", ",'hbpm_positionhrf7':[{'id':41,'boid':41,'firstbsed':'2021-02-01'}]",
                "", "“兼职开始日期”应晚于或等于“兼职岗位”的生效日期2021-02-01。"),
            Arguments.of("BEffectiveDateValidator", ",'haos_adminorghrf7':[{'id':11,'boid':11,'firstbsed':'2021-03-01'}]",
                "", "“兼职开始日期”应晚于或等于“兼职部门”的最早生效日期2021-03-01。"),
            Arguments.of("CrossValidator", ",'hpfs_chgrecord':[{'id':601,'billno':'TR9','employee':101,'effectdate':'2020-06-01',"
                + "'affaction':{'id':1201,'name':'Transfer'}}],'hpfs_crossvalidrule':[{'id':1,'affaction':1101,'crossaction':1201,"
                + "'crossvalidnoti':'3'}]", "", "检测到“Li Lei”已发生“Transfer（TR9）”，不可发起兼职。"),
            Arguments.of("EmpPosOrgRelValidator", ",'hrpi_empposorgrel':[{'id':900,'employee':{'id':101},'enddate':'2999-12-31',"
                + "'adminorg':{'id':11,'boid':11},'position':{'id':41,'boid':41}}]", "", "Li Lei在2020-03-01已存在相同岗位的任职，请重新调整。"),
            Arguments.of("MustInputPosOrJobValidator", "", ",'ba_po_position':null", "“岗位”和“职位”不能同时为空，请至少填写一个。"),
            Arguments.of("PositionJobPermissionValidator", ",'hrcs_odc_field_perm':[{'id':1,'entitynum':'hdm_parttimeapplybill',"
                + "'adminorgfieldname':'ba_po_adminorg'}]", "", "No planning permission on the organization D11."),
            Arguments.of("PositionValidator", "", ",'ba_po_position':{'id':41,'boid':41,'isstandardpos':'0','adminorg':{'id':12}}",
                "“兼职岗位”所属行政组织与“兼职部门”不一致。"),
            Arguments.of("QuitValidator", ",'hrpi_empentrel':[{'id':1,'employee':101,'iscurrentdata':true,"
                + "'laborrelstatus':{'id':1,'ishired':false}}]", "", "Li Lei员工已离职，不能发起兼职。"),
            Arguments.of("SingleCheckRepeatValidator", "", "}," + BILL.replace("'id':1,'billno':'PT1','billstatus':'A'",
                "'id':2,'billno':'PT2','billstatus':'C','parttimestatus':'1'"),
                "Li Lei已存在相同兼职部门及岗位/职位的兼职申请（单据编号：PT2），请勿重复申请。"));
    }

    @ParameterizedTest
    @MethodSource("brokenRules")
    void theSwitchedOnValidatorReportsTheBrokenRule(String validator, String data, String billTail, String message) {
        // The final brace closes whichever bill the tail left open.
        OperationResult result = submit(validator, data, BILL + billTail + "}");
        assertFalse(result.isSuccess());
        // The validator's message comes before the licence refusal.
        assertEquals(Arrays.asList("PT1：" + message, LICENCE), messages(result));
    }

    @Test
    void entryDateCheckPassesABillWithoutStartDate() {
        // Without b_effectivedate, the same 2021 entry date raises nothing.
        assertEquals(Arrays.asList(LICENCE), messages(submit("BEffectiveDateEntryDateValidator", ",'hrpi_empentrel':[{'id':1,"
                + "'employee':{'id':101},'entrydate':'2021-01-01','iscurrentdata':true}]",
                BILL.replace(",'b_effectivedate':'2020-03-01'", "") + "}")));
    }

    @Test
    void repeatCheckSkipsAPartTimeEndedBeforeTheNewOne() {
        // PT2 ended 2020-02-29, the day before PT1 starts, so it is not a repeat.
        String ended = BILL.replace("'id':1,'billno':'PT1','billstatus':'A'",
                "'id':2,'billno':'PT2','billstatus':'C','parttimestatus':'1','partenddate':'2020-02-29'");
        // Both bills are stored, but only bill 1 is submitted.
        assertEquals(Arrays.asList(LICENCE), messages(submit("SingleCheckRepeatValidator", "", BILL + "}," + ended + "}")));
    }

    @Test
    void repeatCheckFindsTwinBillsInOneRun() {
        // Two identical bills are submitted together, and neither is stored in effect.
        fill("{" + rule(APPLY, "submit", "SingleCheckRepeatValidator") + ",'hdm_parttimeapplybill':[" + BILL + "},"
                + BILL.replace("'id':1,'billno':'PT1'", "'id':2,'billno':'PT2'") + "}]}");
        // Each twin gets an in-run duplicate message, which differs from the stored-duplicate one.
        // Both come before the two licence refusals.
        assertEquals(Arrays.asList("PT1：存在同一员工、同一兼职部门及岗位/职位的重复兼职申请，请修改。",
                "PT2：存在同一员工、同一兼职部门及岗位/职位的重复兼职申请，请修改。", LICENCE, "PT2：未检查到许可人员。"),
                messages(run(APPLY, "submit", "{}", 1L, 2L)));
    }

    @Test
    void assignmentCheckLetsTwoPositionsOfOneJobPass() {
        String job = ",'ba_po_job':{'id':61,'boid':61}";
        // replace("41","42") changes every 41 in BILL, which is only the position id and boid. The
        // result is a second position that shares job 61.
        fill("{" + rule(APPLY, "submit", "EmpPosOrgRelValidator") + ",'hdm_parttimeapplybill':[" + BILL + job + "},"
                + BILL.replace("'id':1,'billno':'PT1'", "'id':2,'billno':'PT2'").replace("41", "42") + job + "}]}");
        // Only the licence refusals remain, so different positions under one job do not count as
        // the same assignment.
        assertEquals(Arrays.asList(LICENCE, "PT2：未检查到许可人员。"), messages(run(APPLY, "submit", "{}", 1L, 2L)));
    }

    @Test
    void crossCheckOnlyWarnsOfAChangeNotBlockingBothSides() {
        // This is the same transfer record as the blocking case, but crossvalidnoti is 1 instead
        // of 3.
        OperationResult result = submit("CrossValidator", ",'hpfs_chgrecord':[{'id':601,'billno':'TR9','employee':101,"
                + "'effectdate':'2020-06-01','affaction':{'id':1201,'name':'Transfer'}}],'hpfs_crossvalidrule':[{'id':1,"
                + "'affaction':1101,'crossaction':1201,'crossvalidnoti':'1'}]", BILL + "}");
        // The message asks for confirmation instead of forbidding the part-time.
        assertEquals(Arrays.asList("PT1：检测到“Li Lei”已发生“Transfer（TR9）”，请确认是否继续发起兼职。", LICENCE), messages(result));
    }

    @Test
    void affiliationOrgWarnsOfARowOutsideTheBatchOrg() {
        // The rule is on the batch bill's save. Its affiliationord is org 11, while its row's org
        // is 13.
        fill("{" + rule(BATCH, "save", "AffiliationOrgValidator") + ",'hdm_batchparttimeapply':[{'id':10,'billno':'BP1',"
                + "'billstatus':'A','affiliationord':{'id':11},'entryentity':[{'id':21,'bb_po_adminorg':{'id':13,'boid':13}}]}]}");
        OperationResult result = run(BATCH, "save", "{}", 10L);
        assertFalse(result.isSuccess());
        // The batch save reports only this message, with no licence refusal.
        assertEquals(Arrays.asList("BP1：员工的主任职部门与当前单据的所属组织不一致，请再次确定。"), messages(result));
    }
}
