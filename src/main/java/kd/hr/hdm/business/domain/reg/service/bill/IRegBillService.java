/*
 * Contract for the regularization bill lifecycle. It covers status changes on submit, approval,
 * rejection and termination, checks against other open bills of the same employee, a per-employee
 * lock around transactions, and syncing process records and traces. A lock taken by
 * beforeBeginTransactionValidateProcessIn is released only by releaseDLock or by that method's own
 * failure path.
 */
package kd.hr.hdm.business.domain.reg.service.bill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.common.parttime.entity.DataValidate;

/**
 * 转正单（hdm_regbasebill）领域服务：状态流转、流程校验、进行中单据锁、转正记录与轨迹同步
 */
public interface IRegBillService {

    static IRegBillService getInstance() {
        return RegBillServiceImpl.INSTANCE;
    }

    /**
     * 终止以单据 id 为业务主键的运行中流程（任意实体的单据）
     */
    void terminateWorkFlow(DynamicObject bill);

    /**
     * 把转正状态写入各单据员工的转正记录
     */
    void syncRegProcess(DynamicObject[] bills, String regStatus);

    /**
     * Single-bill form of syncRegProcess; it wraps the bill in a one-element array.
     */
    void syncRegProcess(DynamicObject bill, String regStatus);

    /**
     * 以当前用户为操作人，为各单据员工记一条转正操作轨迹
     */
    void syncRegTrace(DynamicObject[] bills, String code);

    /**
     * Logs one trace per bill with the given operator id instead of the current user.
     */
    void syncRegTrace(List<DynamicObject> bills, String code, long operatorId);

    /**
     * 单据能否终止：不能时返回提示，能时返回空串
     */
    String terminateBatchValidate(DynamicObject bill);

    /**
     * 员工是否还有其他进行中的转正单：流程中的单据记为错误；暂存单据在 includeTempStorage 为 true 时记为错误，否则记为警告
     */
    void doValidateBillInProcess(DynamicObject bill, Map<String, List<String>> errorMap, boolean includeTempStorage);

    /**
     * 批量校验进行中单据（暂存单据同样拦截），失败的写入各自的校验上下文
     */
    void doBatchValidateBillInProcess(List<DataValidate<DynamicObject>> dataValidates);

    /**
     * 事务开始前锁定员工的转正处理，并确认员工没有其他流程中的转正单；冲突时释放锁并抛出异常
     */
    void beforeBeginTransactionValidateProcessIn(DynamicObject bill);

    /**
     * 释放 beforeBeginTransactionValidateProcessIn 加的锁；未加锁时什么也不做
     */
    void releaseDLock(DynamicObject bill);

    /**
     * 终止单据：废弃单据、终止转正，保存并同步转正记录与轨迹
     */
    void doBatchTerminateProcess(DynamicObject[] bills);

    /**
     * 生效前的默认值：同意转正时实际转正日期默认为预计转正日期并识别转正分类，延期转正时计算延期信息，同步状态默认未同步
     */
    void beforeRegEffectSetDefaultValue(DynamicObject[] bills);

    /**
     * 生效：单据审批通过，转正状态按意见变为转正待生效或不予转正，并把变动推送到人员变动记录
     */
    void executeRegEffect(DynamicObject[] bills);

    /**
     * 提交：标记存在工作流，补提交时间，转正记录回到待转正并记提交轨迹
     */
    void executeSubmit(DynamicObject[] bills);

    /**
     * 审批驳回至提交人：待重新提交，并保存
     */
    void executeAuditToSubmit(DynamicObject[] bills);

    /**
     * 审批驳回至编辑节点：单据仍在审批中，并保存
     */
    void executeAuditToEdit(DynamicObject[] bills);

    /**
     * 审批不通过，并保存
     */
    void executeAuditNotPassed(DynamicObject[] bills);

    /**
     * 劳动关系变动导致的终止：终止日期取合同结束日期（yyyy-MM-dd，空时取当前时间）并写入终止原因
     */
    void fillTerminateInfo(DynamicObject bill, String contractEndDate);

    /**
     * Saves one bill through the array overload.
     */
    void update(DynamicObject bill);

    /**
     * Saves bills through RegBaseBillRepository; an empty array triggers no save.
     */
    void update(DynamicObject[] bills);

    /**
     * 按员工的任职经历带出单据的劳动关系类型
     */
    void processLaborRelType(DynamicObject[] bills);

    /**
     * 按参数查询可保存的转正单：值为集合时按 in，否则按 =
     */
    DynamicObject[] queryRegBill(Map<String, Object> param, String selectFields);

    /**
     * Read-only query of the selected hdm_regbasebill fields under the given filters.
     */
    DynamicObject[] query(String selectFields, QFilter[] filters);
}
