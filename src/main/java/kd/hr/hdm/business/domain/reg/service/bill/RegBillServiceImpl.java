package kd.hr.hdm.business.domain.reg.service.bill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hdm.business.application.reg.service.helper.RegTraceServiceHelper;
import kd.hr.hdm.business.domain.reg.repository.RegBaseBillRepository;
import kd.hr.hdm.business.domain.reg.repository.RegProcessRepository;
import kd.hr.hdm.business.domain.reg.util.RegValueChangeUtil;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;
import kd.sdk.hr.hdm.common.enums.parttime.ValidateRangeEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCategoryEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCommentEnum;

/**
 * 转正单领域服务的实现
 */
final class RegBillServiceImpl implements IRegBillService {

    static final RegBillServiceImpl INSTANCE = new RegBillServiceImpl();

    private static final String REG_BILL = "hdm_regbasebill";

    /** 轨迹：提交 */
    private static final String TRACE_SUBMIT = "1020";

    /** 轨迹：终止 */
    private static final String TRACE_TERMINATE = "1080";

    /** 锁住的员工转正处理：锁键 → 锁 */
    private static final Map<String, DLock> LOCKS = new ConcurrentHashMap<>(16);

    private RegBillServiceImpl() {
    }

    @Override
    public void terminateWorkFlow(DynamicObject bill) {
        Long processInstanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(bill.getString("id"));
        if (processInstanceId != null && processInstanceId != 0L) {
            WorkflowServiceHelper.abandon(processInstanceId);
        }
    }

    @Override
    public void syncRegProcess(DynamicObject[] bills, String regStatus) {
        Map<Long, DynamicObject> billByEmployee = Arrays.stream(bills).filter(bill -> bill.getLong("bb_em_tid") != 0L)
                .collect(Collectors.toMap(bill -> bill.getLong("bb_em_tid"), bill -> bill, (first, second) -> first));
        if (billByEmployee.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> processes = RegProcessRepository.getInstance()
                .queryByEmployeeIds(new ArrayList<>(billByEmployee.keySet()), null);
        List<DynamicObject> changed = new ArrayList<>(billByEmployee.size());
        for (Map.Entry<Long, DynamicObject> entry : billByEmployee.entrySet()) {
            DynamicObject process = processes.get(entry.getKey());
            if (process == null) {
                process = new DynamicObject("hdm_regprocess");
                process.set("employee_id", entry.getKey());
                if (entry.getValue().getLong("bb_a_tid") != 0L) {
                    process.set("assignment_id", entry.getValue().getLong("bb_a_tid"));
                }
            }
            process.set("regstatus", regStatus);
            process.set("modifytime", new Date());
            changed.add(process);
        }
        ORM.create().save(changed.toArray(new DynamicObject[0]));
    }

    @Override
    public void syncRegProcess(DynamicObject bill, String regStatus) {
        syncRegProcess(new DynamicObject[]{bill}, regStatus);
    }

    @Override
    public void syncRegTrace(DynamicObject[] bills, String code) {
        syncRegTrace(Arrays.asList(bills), code, RequestContext.get().getCurrUserId());
    }

    @Override
    public void syncRegTrace(List<DynamicObject> bills, String code, long operatorId) {
        for (DynamicObject bill : bills) {
            RegTraceServiceHelper.logRegular(bill.getLong("bb_em_tid"), operatorId, code);
        }
    }

    @Override
    public String terminateBatchValidate(DynamicObject bill) {
        String billStatus = bill.getString("billstatus");
        String regStatus = bill.getString("regstatus");
        if (RegBillStatusEnum.TEMPSTORAGE.getCode().equals(billStatus)) {
            return ResManager.loadKDString("检测到当前单据状态为“暂存”，无需终止流程。", "RegBillServiceImpl_0", "hr-hdm-business");
        }
        if (RegBillStatusEnum.APPROVEREJECTED.getCode().equals(billStatus)) {
            return ResManager.loadKDString("检测到当前单据状态为“审批不通过”，不可终止流程。", "RegBillServiceImpl_1", "hr-hdm-business");
        }
        if (RegBillStatusEnum.ABANDONED.getCode().equals(billStatus)) {
            return ResManager.loadKDString("检测到当前单据状态为“已废弃”，不可终止流程。", "RegBillServiceImpl_2", "hr-hdm-business");
        }
        if (RegBillStatusEnum.APPROVEPASSED.getCode().equals(billStatus)) {
            if (!RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode().equals(regStatus)) {
                return ResManager.loadKDString("检测到当前单据状态为“审批通过”，且转正状态不为“转正待生效”，不可终止流程。",
                        "RegBillServiceImpl_3", "hr-hdm-business");
            }
            if ("-1".equals(bill.getString("syncstatus"))) {
                return ResManager.loadKDString("检测到当前单据的转正状态为“转正待生效”且同步人员状态为“同步中”，不可终止流程。",
                        "RegBillServiceImpl_4", "hr-hdm-business");
            }
        }
        return "";
    }

    @Override
    public void doValidateBillInProcess(DynamicObject bill, Map<String, List<String>> errorMap, boolean includeTempStorage) {
        List<DynamicObject> others = queryOtherOpenBills(Collections.singletonList(bill)).get(bill.getLong("bb_em_tid"));
        if (others == null) {
            return;
        }
        String name = bill.getString("bb_em_tid.name");
        for (DynamicObject other : others) {
            if (isInFlow(other) || includeTempStorage) {
                errorMap.get(RegBillServiceEnum.ERROR.getCode()).add(inProcessMessage(name, other));
            } else {
                errorMap.get(RegBillServiceEnum.WARNING.getCode()).add(String.format(ResManager.loadKDString(
                        "“%1$s”已有暂存的转正单（%2$s）。", "RegBillServiceImpl_6", "hr-hdm-business"),
                        name, other.getString("billno")));
            }
        }
    }

    @Override
    public void doBatchValidateBillInProcess(List<DataValidate<DynamicObject>> dataValidates) {
        List<DynamicObject> bills = dataValidates.stream().map(DataValidate::getData).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> othersByEmployee = queryOtherOpenBills(bills);
        for (DataValidate<DynamicObject> dataValidate : dataValidates) {
            DynamicObject bill = dataValidate.getData();
            List<DynamicObject> others = othersByEmployee.get(bill.getLong("bb_em_tid"));
            if (others == null) {
                continue;
            }
            String message = others.stream().map(other -> inProcessMessage(bill.getString("bb_em_tid.name"), other))
                    .collect(Collectors.joining());
            if (!message.isEmpty()) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "billInProcess", message);
            }
        }
    }

    @Override
    public void beforeBeginTransactionValidateProcessIn(DynamicObject bill) {
        String lockKey = lockKey(bill);
        DLock lock = DLock.create(lockKey);
        if (!lock.tryLock()) {
            throw new KDBizException(ResManager.loadKDString("该员工的转正单正在处理中，请稍后再试。", "RegBillServiceImpl_7", "hr-hdm-business"));
        }
        LOCKS.put(lockKey, lock);
        List<DynamicObject> others = queryOtherOpenBills(Collections.singletonList(bill)).get(bill.getLong("bb_em_tid"));
        if (others == null) {
            return;
        }
        for (DynamicObject other : others) {
            if (isInFlow(other)) {
                releaseDLock(bill);
                throw new KDBizException(inProcessMessage(bill.getString("bb_em_tid.name"), other));
            }
        }
    }

    @Override
    public void releaseDLock(DynamicObject bill) {
        DLock lock = LOCKS.remove(lockKey(bill));
        if (lock != null) {
            lock.unlock();
        }
    }

    @Override
    public void doBatchTerminateProcess(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.set("billstatus", RegBillStatusEnum.ABANDONED.getCode());
            bill.set("regstatus", RegBusinessStatusEnum.TERMINATE_REG.getCode());
        }
        update(bills);
        syncRegProcess(bills, RegBusinessStatusEnum.TERMINATE_REG.getCode());
        syncRegTrace(bills, TRACE_TERMINATE);
    }

    @Override
    public void beforeRegEffectSetDefaultValue(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long commentId = bill.getLong("regcomment.id");
            if (RegCommentEnum.AGREE.getId().equals(commentId)) {
                Date preActualDate = bill.getDate("preactualdate");
                if (bill.getDate("b_effectivedate") == null) {
                    bill.set("b_effectivedate", preActualDate);
                }
                Date effectDate = bill.getDate("b_effectivedate");
                if (bill.getLong("regcategory.id") == 0L && effectDate != null && preActualDate != null) {
                    if (effectDate.before(preActualDate)) {
                        bill.set("regcategory_id", RegCategoryEnum.INADVANCE.getId());
                    } else if (effectDate.equals(preActualDate)) {
                        bill.set("regcategory_id", RegCategoryEnum.NOMAL.getId());
                    }
                }
            } else if (RegCategoryEnum.POSTPHONE.getId().equals(bill.getLong("regcategory.id"))) {
                RegValueChangeUtil.setPostponeInfo(bill);
            }
            if (bill.getString("syncstatus") == null || bill.getString("syncstatus").isEmpty()) {
                bill.set("syncstatus", "-2");
            }
        }
    }

    @Override
    public void executeRegEffect(DynamicObject[] bills) {
        if (bills.length == 0) {
            return;
        }
        for (DynamicObject bill : bills) {
            bill.set("billstatus", RegBillStatusEnum.APPROVEPASSED.getCode());
            boolean agree = RegCommentEnum.AGREE.getId().equals(bill.getLong("regcomment.id"));
            bill.set("regstatus", agree ? RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode()
                    : RegBusinessStatusEnum.REJECT_REG.getCode());
        }
        IRegEffectService.getInstance().assembleHpfsParam(bills);
        for (DynamicObject bill : bills) {
            syncRegProcess(bill, bill.getString("regstatus"));
        }
    }

    @Override
    public void executeSubmit(DynamicObject[] bills) {
        Date now = new Date();
        for (DynamicObject bill : bills) {
            bill.set("isexistsworkflow", Boolean.TRUE);
            bill.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
            if (bill.getDate("submittime") == null) {
                bill.set("submittime", now);
            }
        }
        syncRegProcess(bills, RegBusinessStatusEnum.WAIT_REG.getCode());
        syncRegTrace(bills, TRACE_SUBMIT);
    }

    @Override
    public void executeAuditToSubmit(DynamicObject[] bills) {
        changeFlowStatus(bills, RegBillStatusEnum.WAITRESUBMIT);
    }

    @Override
    public void executeAuditToEdit(DynamicObject[] bills) {
        changeFlowStatus(bills, RegBillStatusEnum.APPROVING);
    }

    @Override
    public void executeAuditNotPassed(DynamicObject[] bills) {
        changeFlowStatus(bills, RegBillStatusEnum.APPROVEREJECTED);
    }

    @Override
    public void fillTerminateInfo(DynamicObject bill, String contractEndDate) {
        Date termDate = new Date();
        if (contractEndDate != null && !contractEndDate.trim().isEmpty()) {
            try {
                termDate = new SimpleDateFormat("yyyy-MM-dd").parse(contractEndDate.trim());
            } catch (ParseException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("合同结束日期“%s”不是有效的日期。",
                        "RegBillServiceImpl_8", "hr-hdm-business"), contractEndDate));
            }
        }
        bill.set("termdate", termDate);
        bill.set("termreason", ResManager.loadKDString("员工劳动关系变动，终止转正。", "RegBillServiceImpl_9", "hr-hdm-business"));
        bill.set("modifytime", new Date());
    }

    @Override
    public void update(DynamicObject bill) {
        update(new DynamicObject[]{bill});
    }

    @Override
    public void update(DynamicObject[] bills) {
        RegBaseBillRepository.getInstance().update(bills);
    }

    @Override
    public void processLaborRelType(DynamicObject[] bills) {
        List<Long> employeeIds = Arrays.stream(bills).map(bill -> bill.getLong("bb_em_tid")).collect(Collectors.toList());
        Map<Long, DynamicObject> empEntRels = IPersonAboutService.getInstance().getEmpEntRelByEmpId(employeeIds);
        for (DynamicObject bill : bills) {
            DynamicObject empEntRel = empEntRels.get(bill.getLong("bb_em_tid"));
            if (empEntRel != null) {
                bill.set("ba_e_laborreltype", empEntRel.getDynamicObject("laborreltype"));
            }
        }
    }

    @Override
    public DynamicObject[] queryRegBill(Map<String, Object> param, String selectFields) {
        QFilter[] filters = param.entrySet().stream()
                .map(entry -> new QFilter(entry.getKey(), entry.getValue() instanceof Collection ? "in" : "=", entry.getValue()))
                .toArray(QFilter[]::new);
        return RegBaseBillRepository.getInstance().loadDynamicObjectArray(filters);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return RegBaseBillRepository.getInstance().query(selectFields, filters);
    }

    private void changeFlowStatus(DynamicObject[] bills, RegBillStatusEnum billStatus) {
        for (DynamicObject bill : bills) {
            bill.set("billstatus", billStatus.getCode());
            bill.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
        }
        update(bills);
        syncRegProcess(bills, RegBusinessStatusEnum.WAIT_REG.getCode());
    }

    /**
     * 员工其他未结束的转正单（未废弃、未审批不通过，且转正状态不是已转正/不予转正/终止转正），按员工分组；不含传入的单据本身
     */
    private Map<Long, List<DynamicObject>> queryOtherOpenBills(List<DynamicObject> bills) {
        List<Long> employeeIds = bills.stream().map(bill -> bill.getLong("bb_em_tid")).collect(Collectors.toList());
        List<Long> billIds = bills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("bb_em_tid", "in", employeeIds)
                .and("billstatus", "not in", Arrays.asList(RegBillStatusEnum.APPROVEREJECTED.getCode(), RegBillStatusEnum.ABANDONED.getCode()))
                .and("regstatus", "in", Arrays.asList(RegBusinessStatusEnum.WAIT_REG.getCode(), RegBusinessStatusEnum.REGING.getCode(),
                        RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode()))
                .and("id", "not in", billIds);
        DynamicObject[] others = RegBaseBillRepository.getInstance().query("id,billno,billstatus,regstatus,bb_em_tid",
                new QFilter[]{filter});
        return Arrays.stream(others).collect(Collectors.groupingBy(other -> other.getLong("bb_em_tid")));
    }

    /**
     * 未结束的单据中，除暂存外（已提交、审批中、待重新提交，或审批通过但尚未转正完成）都在流程中
     */
    private static boolean isInFlow(DynamicObject bill) {
        return !Objects.equals(RegBillStatusEnum.TEMPSTORAGE.getCode(), bill.getString("billstatus"));
    }

    private static String inProcessMessage(String name, DynamicObject other) {
        return String.format(ResManager.loadKDString("“%1$s”已有进行中的转正单（%2$s），不可重复发起转正。",
                "RegBillServiceImpl_5", "hr-hdm-business"), name, other.getString("billno"));
    }

    private static String lockKey(DynamicObject bill) {
        return REG_BILL + "/employee/" + bill.getLong("bb_em_tid");
    }
}
