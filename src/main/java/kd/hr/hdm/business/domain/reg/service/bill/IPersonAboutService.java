/*
 * Contract for the person data the regularization flow needs, and for per-person checks that add
 * messages to a caller's map. The validators add to the lists stored under the ERROR and WARNING
 * codes, so the map must already hold both lists. The three getCardFields overloads build card
 * maps keyed by assignment, for one employee, or as a list over many employees.
 */
package kd.hr.hdm.business.domain.reg.service.bill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 转正所需的人员信息：试用期、任职、任职经历（劳动关系），以及人员维度的校验
 */
public interface IPersonAboutService {

    /**
     * Returns the one PersonAboutServiceImpl instance created when that class loads.
     */
    static IPersonAboutService getInstance() {
        return PersonAboutServiceImpl.INSTANCE;
    }

    /**
     * 员工的试用期（hrpi_trialperiod）；onlyInTrial 为 true 时只取尚未转正（无实际转正日期）的
     */
    DynamicObject[] queryTrialPeriodByEmployeeId(List<Long> employeeIds, boolean onlyInTrial);

    /**
     * 与员工其他人事变动的交叉校验（按实际转正日期，未填时按预计转正日期；都没有时不校验）：
     * 阻断的记为错误；includeWarning 为 true 时非阻断的记为警告
     */
    void doPersonCrossValidate(DynamicObject bill, Map<String, List<String>> errorMap, Boolean includeWarning);

    /**
     * 员工已离职记为错误
     */
    void validateQuit(DynamicObject bill, Map<String, List<String>> errorMap);

    /**
     * 无试用期、实际转正日期早于试用开始日期记为错误；预计转正日期与试用期不一致记为警告
     */
    void validateTrial(DynamicObject bill, Map<String, List<String>> errorMap);

    /**
     * 任职 id → 人事卡片字段 employee_id、job_id、dependencytype_id、laborreltype_id
     */
    Map<Long, Map<String, Object>> getCardFields(DynamicObject[] assignments);

    /**
     * 员工主任职的 org_id 与主任职岗位的 adminorg_id、position_id、job_id；员工无主任职时返回 null
     */
    Map<String, Object> getCardFields(long employeeId);

    /**
     * 每个有主任职的员工一张人事卡片：employee_id、company_id（主任职所属公司）
     */
    List<Map<String, Object>> getCardFields(List<Long> employeeIds);

    /**
     * 员工 id → 当前任职经历（hrpi_empentrel）
     */
    Map<Long, DynamicObject> getEmpEntRelByEmpId(List<Long> employeeIds);

    /**
     * 任职经历已结束（结束日期不晚于今天）即已离职；无任职经历不算离职
     */
    boolean isQuit(DynamicObject empEntRel);

    /**
     * 每个员工是否在试用期中
     */
    Map<Long, Boolean> isTrialPeriod(List<Long> employeeIds);
}
