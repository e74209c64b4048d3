/*
 * Groups the part-time apply checks as Consumers over a whole list of DataValidate wrappers, so
 * each check can batch its lookups for all bills at once. Every check reads its bill from getData
 * and records failures on that wrapper's validator context under its own key: LICENSE,
 * MUSTINPUTPOSORJOB, QUIT, CROSS or REPEAT. Each failure is recorded at error or warning level.
 * The checks keep no state between calls. joinCross and repeatKey are private helpers for the
 * cross and repeat checks.
 */
package kd.hr.hdm.business.domain.parttime.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeApplyRepository;
import kd.hr.hdm.business.domain.utils.PerChgBizUtils;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hpfs.business.application.service.cert.HRCertValidateServiceHelper;
import kd.hr.hpfs.business.infrastructure.client.hrpi.EmployeeRepository;
import kd.sdk.hr.hdm.common.enums.parttime.ValidateRangeEnum;

/**
 * 兼职申请单校验：每个校验把结果写入单据的校验上下文，由校验器转成提示
 */
public final class ParttimeValidateHelper {

    /**
     * Resource project name passed to every ResManager lookup in this class.
     */
    private static final String PROJECT = "hr-hdm-business";

    private ParttimeValidateHelper() {
    }

    /**
     * 许可校验：兼职员工必须是许可服务确认的许可人员
     */
    public static final Consumer<List<DataValidate<DynamicObject>>> listLicenseCheck = dataValidates -> {
        // Employee ids are collected into a set, so each person is checked once even when several
        // bills share them.
        Set<Long> employeeIds = dataValidates.stream().map(dv -> dv.getData().getLong("bb_em_tid.id"))
                .collect(Collectors.toSet());
        Map<Long, Map<String, Object>> personLicenses = HRCertValidateServiceHelper.checkPersonLicenses(employeeIds);
        for (DataValidate<DynamicObject> dataValidate : dataValidates) {
            // The outcome is looked up per bill, so bills of the same employee get the same
            // result.
            Map<String, Object> personInfo = personLicenses.get(dataValidate.getData().getLong("bb_em_tid.id"));
            // A missing or empty entry for the employee is an error. Only an explicit false status
            // counts as a license failure, so an entry without a status passes.
            if (personInfo == null || personInfo.isEmpty()) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "LICENSE",
                        ResManager.loadKDString("未检查到许可人员。", "ParttimeValidateHelper_1", PROJECT));
            } else if (Boolean.FALSE.equals(personInfo.get("status"))) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "LICENSE",
                        String.format(Locale.ROOT, ResManager.loadKDString("%1$s（%2$s）许可校验异常，无法发起兼职，请联系系统管理员确认许可信息。",
                                "ParttimeValidateHelper_2", PROJECT), personInfo.get("name"), personInfo.get("number")));
            }
        }
    };

    /**
     * 岗位和职位不能同时为空
     */
    public static final Consumer<List<DataValidate<DynamicObject>>> listMustInpPosOrJobValidate = dataValidates -> {
        for (DataValidate<DynamicObject> dataValidate : dataValidates) {
            DynamicObject bill = dataValidate.getData();
            // Position and job are read as reference objects, and the check fails only when both
            // are null.
            if (bill.getDynamicObject("ba_po_position") == null && bill.getDynamicObject("ba_po_job") == null) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "MUSTINPUTPOSORJOB",
                        ResManager.loadKDString("“岗位”和“职位”不能同时为空，请至少填写一个。", "ParttimeValidateHelper_3", PROJECT));
            }
        }
    };

    /**
     * 离职校验：已离职的员工不能发起兼职
     */
    public static final Consumer<List<DataValidate<DynamicObject>>> listQuitValidate = dataValidates -> {
        // Caches the hired flag per employee id, so empIsHired runs once for each distinct
        // employee in the list.
        Map<Long, Boolean> hiredMap = new HashMap<>(dataValidates.size());
        for (DataValidate<DynamicObject> dataValidate : dataValidates) {
            DynamicObject bill = dataValidate.getData();
            long employeeId = bill.getLong("bb_em_tid.id");
            // Bills without an employee (id 0) are skipped here rather than flagged.
            if (employeeId != 0L && !hiredMap.computeIfAbsent(employeeId, EmployeeRepository::empIsHired)) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "QUIT",
                        String.format(Locale.ROOT, ResManager.loadKDString("%s员工已离职，不能发起兼职。", "ParttimeValidateHelper_4", PROJECT),
                                bill.getString("bb_em_tid.name")));
            }
        }
    };

    /**
     * 业务交叉校验：员工在兼职生效日期已发生其他人事变动。阻断级（3）为错误，其余为警告
     */
    public static final Consumer<List<DataValidate<DynamicObject>>> listCrossValidate = dataValidates -> {
        // One request entry per eligible bill, plus a lookup from bill number back to its wrapper
        // for routing the results.
        List<Map<String, Object>> params = new ArrayList<>(dataValidates.size());
        Map<String, DataValidate<DynamicObject>> billNoMap = new HashMap<>(dataValidates.size());
        for (DataValidate<DynamicObject> dataValidate : dataValidates) {
            DynamicObject bill = dataValidate.getData();
            // 没有生效日期或变动操作的单据无从交叉校验
            if (bill.getDate("b_effectivedate") == null || bill.getDynamicObject("affaction") == null) {
                continue;
            }
            // Each entry carries the bill number, action id, assignment id and employee id as
            // strings, and the effective time as epoch milliseconds.
            Map<String, Object> param = new HashMap<>(8);
            param.put("billNo", bill.getString("billno"));
            param.put("actionId", bill.getString("affaction.id"));
            param.put("effectTime", bill.getDate("b_effectivedate").getTime());
            param.put("assignment_id", bill.getString("bb_em_tid.assignment_id"));
            param.put("employeeId", bill.getString("bb_em_tid.id"));
            params.add(param);
            // Results are routed back by bill number, so if two bills share a number, the later
            // one receives the results.
            billNoMap.put(bill.getString("billno"), dataValidate);
        }
        // With no eligible bill, the cross-check service is not called.
        if (params.isEmpty()) {
            return;
        }
        // Hits from every value of the returned map are merged, null lists are dropped, and the
        // hits are regrouped by billNoSource, the bill each hit was raised for.
        Map<String, List<Map<String, Object>>> crossMap = PerChgBizUtils.getBatchCrossValidateResult(params).values().stream()
                .filter(Objects::nonNull).flatMap(List::stream)
                .collect(Collectors.groupingBy(cross -> String.valueOf(cross.get("billNoSource"))));
        crossMap.forEach((billNo, crossList) -> {
            DataValidate<DynamicObject> dataValidate = billNoMap.get(billNo);
            // Hits whose source number matches no bill in this batch are ignored.
            if (dataValidate == null) {
                return;
            }
            String personName = dataValidate.getData().getString("bb_em_tid.name");
            // For example, a level-3 hit A（X1） and a level-1 hit B（X2） give errors "A（X1）" and
            // warnings "B（X2）"; the error is then set and the warning is dropped.
            String errors = joinCross(crossList, true);
            String warnings = joinCross(crossList, false);
            // A blocking hit takes precedence: when any exists, the bill gets only the error
            // message. Warnings appear only when no blocking hit was found.
            if (!errors.isEmpty()) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "CROSS",
                        String.format(Locale.ROOT, ResManager.loadKDString("检测到“%1$s”已发生“%2$s”，不可发起兼职。",
                                "ParttimeValidateHelper_5", PROJECT), personName, errors));
            } else if (!warnings.isEmpty()) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_WARN, "CROSS",
                        String.format(Locale.ROOT, ResManager.loadKDString("检测到“%1$s”已发生“%2$s”，请确认是否继续发起兼职。",
                                "ParttimeValidateHelper_6", PROJECT), personName, warnings));
            }
        });
    };

    /**
     * 重复校验：同一员工在同一兼职部门的同一岗位（无岗位时为职位）不能有两张有效的兼职申请
     */
    public static final Consumer<List<DataValidate<DynamicObject>>> listPartPersonCheckRepeat = dataValidates -> {
        // Distinct nonzero employee ids drive one repository query, and an empty list skips that
        // query entirely.
        List<Long> employeeIds = dataValidates.stream().map(dv -> dv.getData().getLong("bb_em_tid.id"))
                .filter(id -> id != 0L).distinct().collect(Collectors.toList());
        // 已有的未终止、未失效的兼职申请单
        DynamicObject[] existBills = employeeIds.isEmpty() ? new DynamicObject[0] : ParttimeApplyRepository.getInstance()
                .load(new QFilter("bb_em_tid", "in", employeeIds).and("billstatus", "not in", Arrays.asList("E", "F"))
                        .and("parttimestatus", "!=", "-1").toArray());
        for (DataValidate<DynamicObject> dataValidate : dataValidates) {
            DynamicObject bill = dataValidate.getData();
            String repeatKey = repeatKey(bill);
            // Bills missing an employee, a department, or both position and job are not checked
            // for repeats.
            if (repeatKey == null) {
                continue;
            }
            // Each wrapper is compared with every other wrapper in the list by identity, so both
            // bills of a duplicate pair are flagged.
            boolean repeatInList = dataValidates.stream()
                    .anyMatch(other -> other != dataValidate && repeatKey.equals(repeatKey(other.getData())));
            if (repeatInList) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "REPEAT",
                        ResManager.loadKDString("存在同一员工、同一兼职部门及岗位/职位的重复兼职申请，请修改。", "ParttimeValidateHelper_7", PROJECT));
                // A bill flagged within the list gets one repeat message, and the stored bills are
                // not consulted for it.
                continue;
            }
            // 已结束（兼职结束日期早于本单生效日期）的兼职不算重复
            Optional<DynamicObject> exist = Arrays.stream(existBills)
                    .filter(existBill -> existBill.getLong("id") != bill.getLong("id") && repeatKey.equals(repeatKey(existBill)))
                    .filter(existBill -> existBill.getDate("partenddate") == null || bill.getDate("b_effectivedate") == null
                            || !existBill.getDate("partenddate").before(bill.getDate("b_effectivedate")))
                    .findFirst();
            // Only the first matching stored bill is reported. A stored bill with the same id as
            // this bill is excluded, so re-saving a bill does not match itself. A stored bill that
            // ended on the 10th does not block a bill effective on the 11th, while a missing date
            // on either side keeps the match.
            exist.ifPresent(existBill -> dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "REPEAT",
                    String.format(Locale.ROOT, ResManager.loadKDString("%1$s已存在相同兼职部门及岗位/职位的兼职申请（单据编号：%2$s），请勿重复申请。",
                            "ParttimeValidateHelper_8", PROJECT), bill.getString("bb_em_tid.name"), existBill.getString("billno"))));
        }
    };

    /**
     * With blocking true, keeps hits whose crossValidNoti is "3"; with false, keeps all other
     * hits, including those with no level. Each hit is rendered as its action name followed by its
     * bill number in brackets, and hits are joined with "、"; no hits give an empty string.
     */
    private static String joinCross(List<Map<String, Object>> crossList, boolean blocking) {
        return crossList.stream().filter(cross -> blocking == "3".equals(cross.get("crossValidNoti")))
                .map(cross -> cross.get("actionName") + "（" + cross.get("billNo") + "）")
                .collect(Collectors.joining("、"));
    }

    /**
     * 员工 + 兼职部门 + 岗位（无岗位时取职位），按业务对象比较；缺少任一项时不做重复校验
     */
    private static String repeatKey(DynamicObject bill) {
        long employeeId = bill.getLong("bb_em_tid.id");
        DynamicObject adminOrg = bill.getDynamicObject("ba_po_adminorg");
        DynamicObject position = bill.getDynamicObject("ba_po_position");
        DynamicObject job = bill.getDynamicObject("ba_po_job");
        if (employeeId == 0L || adminOrg == null || (position == null && job == null)) {
            return null;
        }
        // Position wins over job, and the P/J prefix keeps a position and a job with the same id
        // apart. For example, employee 1001, department 20 and position 5 give "1001_20_P5", while
        // the same bill with only job 5 gives "1001_20_J5".
        String postKey = position != null ? "P" + boId(position) : "J" + boId(job);
        return employeeId + "_" + boId(adminOrg) + "_" + postKey;
    }

    /**
     * Uses boid when it is nonzero and falls back to id, so a reference without a boid still
     * yields a key.
     */
    private static long boId(DynamicObject ref) {
        long boId = ref.getLong("boid");
        return boId != 0L ? boId : ref.getLong("id");
    }
}
