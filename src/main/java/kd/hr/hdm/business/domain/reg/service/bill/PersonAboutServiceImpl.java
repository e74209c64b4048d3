/*
 * Answers person questions for regularization by loading HR person entities through the ORM: trial
 * periods, current employment relations, primary assignments and primary posts. The validators
 * read the employee from the bill's bb_em_tid and add localized messages to the ERROR and WARNING
 * lists of the caller's map. validateQuit builds on getEmpEntRelByEmpId, while validateTrial and
 * isTrialPeriod build on queryTrialPeriodByEmployeeId. queryPrimaryPosts supplies job, position
 * and admin org to the card-field builders. Every call queries afresh, and nothing is cached
 * between calls.
 */
package kd.hr.hdm.business.domain.reg.service.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.utils.PerChgBizUtils;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;
import kd.hr.hdm.common.reg.util.RegCommonUtil;
import kd.hr.hpfs.business.infrastructure.client.hrpi.HRPIAssignmentRepository;

/**
 * 人员信息服务的实现
 */
final class PersonAboutServiceImpl implements IPersonAboutService {

    static final PersonAboutServiceImpl INSTANCE = new PersonAboutServiceImpl();

    private static final String TRIAL_PERIOD = "hrpi_trialperiod";

    private PersonAboutServiceImpl() {
    }

    @Override
    public DynamicObject[] queryTrialPeriodByEmployeeId(List<Long> employeeIds, boolean onlyInTrial) {
        // Loads every trial period of the employees; the in-trial filter runs in memory
        // afterwards.
        DynamicObject[] trialPeriods = ORM.create().load(TRIAL_PERIOD, new QFilter[]{new QFilter("employee", "in", employeeIds)});
        if (!onlyInTrial) {
            return trialPeriods;
        }
        // A trial period with no actual end date counts as still open, and one with an end date is
        // dropped.
        return Arrays.stream(trialPeriods).filter(trial -> trial.getDate("actualenddate") == null).toArray(DynamicObject[]::new);
    }

    @Override
    public void doPersonCrossValidate(DynamicObject bill, Map<String, List<String>> errorMap, Boolean includeWarning) {
        // The actual regularization date wins and the expected date is the fallback; with neither,
        // the cross check is skipped and nothing is added.
        Date effectDate = bill.getDate("b_effectivedate") != null ? bill.getDate("b_effectivedate") : bill.getDate("preactualdate");
        if (effectDate == null) {
            return;
        }
        Map<String, Object> param = new HashMap<>(8);
        // Falls back to ebillno when billno is null.
        String billNo = bill.getString("billno") != null ? bill.getString("billno") : bill.getString("ebillno");
        param.put("billNo", billNo);
        param.put("actionId", String.valueOf(bill.getLong("affaction")));
        // The effect time goes as epoch milliseconds, and the action, assignment and employee ids
        // go as strings.
        param.put("effectTime", effectDate.getTime());
        param.put("assignment_id", String.valueOf(bill.getLong("bb_a_tid")));
        param.put("employeeId", String.valueOf(bill.getLong("bb_em_tid")));
        // The batch helper receives a single parameter map; every list in its result is walked,
        // and null lists are skipped.
        Map<Long, List<Map<String, Object>>> results = PerChgBizUtils.getBatchCrossValidateResult(Collections.singletonList(param));
        String name = bill.getString("bb_em_tid.name");
        for (List<Map<String, Object>> crossList : results.values()) {
            if (crossList == null) {
                continue;
            }
            for (Map<String, Object> cross : crossList) {
                // Each message names the other change by its action name followed by its bill
                // number in full-width brackets.
                String crossBill = cross.get("actionName") + "（" + cross.get("billNo") + "）";
                // Only crossValidNoti "3" blocks and goes to ERROR. Any other value becomes a
                // warning only when includeWarning is Boolean.TRUE, so a null flag acts like
                // false.
                if ("3".equals(cross.get("crossValidNoti"))) {
                    errorMap.get(RegBillServiceEnum.ERROR.getCode()).add(String.format(ResManager.loadKDString(
                            "检测到“%1$s”已发生“%2$s”，不可发起转正。", "PersonAboutServiceImpl_0", "hr-hdm-business"), name, crossBill));
                } else if (Boolean.TRUE.equals(includeWarning)) {
                    errorMap.get(RegBillServiceEnum.WARNING.getCode()).add(String.format(ResManager.loadKDString(
                            "检测到“%1$s”已发生“%2$s”，请确认是否继续发起转正。", "PersonAboutServiceImpl_1", "hr-hdm-business"), name, crossBill));
                }
            }
        }
    }

    @Override
    public void validateQuit(DynamicObject bill, Map<String, List<String>> errorMap) {
        long employeeId = bill.getLong("bb_em_tid");
        // Reads the current employment relation of this one employee; when there is none, isQuit
        // returns false and no error is added.
        DynamicObject empEntRel = getEmpEntRelByEmpId(Collections.singletonList(employeeId)).get(employeeId);
        if (isQuit(empEntRel)) {
            errorMap.get(RegBillServiceEnum.ERROR.getCode()).add(String.format(ResManager.loadKDString(
                    "“%s”已离职，无法继续发起转正申请。", "PersonAboutServiceImpl_2", "hr-hdm-business"), bill.getString("bb_em_tid.name")));
        }
    }

    @Override
    public void validateTrial(DynamicObject bill, Map<String, List<String>> errorMap) {
        String name = bill.getString("bb_em_tid.name");
        // Only open trial periods are considered, and when several exist the first returned is
        // used.
        DynamicObject[] trialPeriods = queryTrialPeriodByEmployeeId(Collections.singletonList(bill.getLong("bb_em_tid")), true);
        // No open trial period is an error and ends the checks for this bill, so the date checks
        // below never run.
        if (trialPeriods.length == 0) {
            errorMap.get(RegBillServiceEnum.ERROR.getCode()).add(String.format(ResManager.loadKDString(
                    "“%s”无试用期信息，无法发起转正申请。", "PersonAboutServiceImpl_3", "hr-hdm-business"), name));
            return;
        }
        DynamicObject trialPeriod = trialPeriods[0];
        Date effectDate = bill.getDate("b_effectivedate");
        Date trialStartDate = trialPeriod.getDate("trialstartdate");
        // The check is skipped if either date is missing. Example: an actual date one day before
        // the trial start adds an error.
        if (effectDate != null && trialStartDate != null && effectDate.before(trialStartDate)) {
            errorMap.get(RegBillServiceEnum.ERROR.getCode()).add(String.format(ResManager.loadKDString(
                    "“%s”的实际转正日期早于试用期开始日期。", "PersonAboutServiceImpl_4", "hr-hdm-business"), name));
        }
        Date preActualDate = bill.getDate("preactualdate");
        Date preEndDate = trialPeriod.getDate("preenddate");
        // Date.equals compares to the millisecond, so the same day with different times still
        // raises the warning.
        if (preActualDate != null && preEndDate != null && !preActualDate.equals(preEndDate)) {
            errorMap.get(RegBillServiceEnum.WARNING.getCode()).add(String.format(ResManager.loadKDString(
                    "“%s”的预计转正日期与试用期信息不一致。", "PersonAboutServiceImpl_5", "hr-hdm-business"), name));
        }
    }

    @Override
    public Map<Long, Map<String, Object>> getCardFields(DynamicObject[] assignments) {
        // Only the id of each passed assignment is used; the assignments are reloaded in full to
        // read employee and dependency type.
        List<Long> assignmentIds = Arrays.stream(assignments).map(assignment -> assignment.getLong("id")).collect(Collectors.toList());
        DynamicObject[] fullAssignments = ORM.create().load("hrpi_assignment", new QFilter[]{new QFilter("id", "in", assignmentIds)});
        List<Long> employeeIds = Arrays.stream(fullAssignments).map(assignment -> assignment.getLong("employee")).collect(Collectors.toList());
        Map<Long, DynamicObject> empEntRels = getEmpEntRelByEmpId(employeeIds);
        // The job comes from the employee's open primary post, not from the passed assignment.
        Map<Long, DynamicObject> posts = queryPrimaryPosts(employeeIds);
        Map<Long, Map<String, Object>> cardFields = new HashMap<>(fullAssignments.length);
        for (DynamicObject assignment : fullAssignments) {
            Map<String, Object> fields = new HashMap<>(8);
            long employeeId = assignment.getLong("employee");
            DynamicObject post = posts.get(employeeId);
            DynamicObject empEntRel = empEntRels.get(employeeId);
            fields.put("employee_id", employeeId);
            fields.put("job_id", post == null ? null : post.getLong("job"));
            fields.put("dependencytype_id", assignment.getLong("dependencytype"));
            // The labor relation type is null when the employee has no current employment
            // relation.
            fields.put("laborreltype_id", empEntRel == null ? null : empEntRel.getLong("laborreltype"));
            // Keyed by assignment id, so passed assignments not found in storage get no entry.
            cardFields.put(assignment.getLong("id"), fields);
        }
        return cardFields;
    }

    @Override
    public Map<String, Object> getCardFields(long employeeId) {
        // Queries the employee's primary assignments; deleted ones are skipped and the first
        // remaining one is used.
        DynamicObject[] assignments = HRPIAssignmentRepository.queryPriAssignmentByEmpId("id,org,isdeleted",
                Collections.singletonList(employeeId));
        DynamicObject assignment = Arrays.stream(assignments).filter(dy -> !dy.getBoolean("isdeleted")).findFirst().orElse(null);
        // Without a live primary assignment the result is null, not an empty map.
        if (assignment == null) {
            return null;
        }
        DynamicObject post = queryPrimaryPosts(Collections.singletonList(employeeId)).get(employeeId);
        Map<String, Object> fields = new HashMap<>(8);
        fields.put("org_id", assignment.getLong("org"));
        // The post-based fields stay null when there is no open primary post, while org_id is
        // still filled.
        fields.put("adminorg_id", post == null ? null : post.getLong("adminorg"));
        fields.put("position_id", post == null ? null : post.getLong("position"));
        fields.put("job_id", post == null ? null : post.getLong("job"));
        return fields;
    }

    @Override
    public List<Map<String, Object>> getCardFields(List<Long> employeeIds) {
        // Duplicate employee ids are removed before the query.
        DynamicObject[] assignments = HRPIAssignmentRepository.queryPriAssignmentByEmpId("id,employee,company,isdeleted",
                employeeIds.stream().distinct().collect(Collectors.toList()));
        // Deleted assignments are dropped, and the first remaining assignment per employee is
        // kept. The list therefore holds at most one card per employee, and none for employees
        // without a live primary assignment.
        return Arrays.stream(assignments).filter(dy -> !dy.getBoolean("isdeleted"))
                .collect(Collectors.toMap(dy -> dy.getLong("employee"), dy -> dy, (first, second) -> first)).values().stream()
                .map(assignment -> {
                    Map<String, Object> fields = new HashMap<>(4);
                    fields.put("employee_id", assignment.getLong("employee"));
                    fields.put("company_id", assignment.getLong("company"));
                    return fields;
                }).collect(Collectors.toList());
    }

    /**
     * 当前任职经历（iscurrentdata）
     */
    @Override
    public Map<Long, DynamicObject> getEmpEntRelByEmpId(List<Long> employeeIds) {
        // iscurrentdata "1" limits the load to current relations; when several are current for one
        // employee, the first is kept.
        DynamicObject[] empEntRels = ORM.create().load("hrpi_empentrel", new QFilter[]{
            new QFilter("employee", "in", employeeIds), new QFilter("iscurrentdata", "=", "1")});
        return Arrays.stream(empEntRels).collect(Collectors.toMap(rel -> rel.getLong("employee"), rel -> rel, (first, second) -> first));
    }

    @Override
    public boolean isQuit(DynamicObject empEntRel) {
        if (empEntRel == null) {
            return false;
        }
        Date endDate = empEntRel.getDate("enddate");
        // A relation has ended when its end date is not after RegCommonUtil.getNowDate(), so an
        // end date equal to that value already counts as quit. With no end date the employee still
        // counts as employed.
        return endDate != null && !endDate.after(RegCommonUtil.getNowDate());
    }

    @Override
    public Map<Long, Boolean> isTrialPeriod(List<Long> employeeIds) {
        // Collects the employees that have at least one open trial period.
        List<Long> inTrial = new ArrayList<>(employeeIds.size());
        for (DynamicObject trialPeriod : queryTrialPeriodByEmployeeId(employeeIds, true)) {
            inTrial.add(trialPeriod.getLong("employee"));
        }
        Map<Long, Boolean> result = new HashMap<>(employeeIds.size());
        // Every requested id gets an entry, false when no open trial period was found. Example:
        // ids [1,2] with an open trial only for 1 give {1=true, 2=false}.
        employeeIds.forEach(id -> result.put(id, inTrial.contains(id)));
        return result;
    }

    /**
     * 员工 id → 未结束的主任职岗位（hrpi_empposorgrel）
     */
    private static Map<Long, DynamicObject> queryPrimaryPosts(List<Long> employeeIds) {
        // A single timestamp is shared by all posts in the comparison.
        Date now = new Date();
        DynamicObject[] posts = ORM.create().load("hrpi_empposorgrel", new QFilter[]{
            new QFilter("employee", "in", employeeIds), new QFilter("isprimary", "=", "1")});
        // A post with no end date, or one ending now or later, counts as open; the first open post
        // per employee is kept.
        return Arrays.stream(posts).filter(post -> post.getDate("enddate") == null || !post.getDate("enddate").before(now))
                .collect(Collectors.toMap(post -> post.getLong("employee"), post -> post, (first, second) -> first));
    }
}
