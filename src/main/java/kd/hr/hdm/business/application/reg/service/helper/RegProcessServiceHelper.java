package kd.hr.hdm.business.application.reg.service.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hdm.business.domain.reg.repository.RegProcessRepository;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;
import kd.sdk.hr.hdm.common.enums.reg.RegBillTypeEnum;

/**
 * 员工的转正记录（hdm_regprocess）：转正状态，征询状态（1010 未征询、1020 征询中、1030 已完成）与征询结果（0 有异议、1 均同意）
 */
public final class RegProcessServiceHelper {

    private RegProcessServiceHelper() {
    }

    /**
     * 批量转正保存：员工的转正状态与发起方（HR 或员工）
     */
    public static void updateWhenRegBatch(List<Long> employeeIds, boolean isHrType, String regStatus) {
        List<DynamicObject> processes = getOrCreate(employeeIds);
        for (DynamicObject process : processes) {
            process.set("regstatus", regStatus);
            process.set("regbilltype", isHrType ? RegBillTypeEnum.HR.getStatus() : RegBillTypeEnum.EMP.getStatus());
        }
        ORM.create().save(processes.toArray(new DynamicObject[0]));
    }

    /**
     * 征询发起、撤回时更新员工的征询状态与结果
     */
    public static void updateWhenAsk(long employeeId, String askStatus, String askResult) {
        List<DynamicObject> processes = getOrCreate(Collections.singletonList(employeeId));
        for (DynamicObject process : processes) {
            process.set("askstatus", askStatus);
            process.set("askresult", askResult);
        }
        ORM.create().save(processes.toArray(new DynamicObject[0]));
    }

    /**
     * 员工当前的转正状态，没有转正记录时为 null
     */
    public static String getRegStatusByEmployee(long employeeId) {
        DynamicObject process = RegProcessRepository.getInstance().queryByEmployeeId(employeeId, new String[]{"regstatus"});
        return process == null ? null : process.getString("regstatus");
    }

    /**
     * 员工的转正记录，没有的新建（任职取员工试用期的任职）
     */
    private static List<DynamicObject> getOrCreate(List<Long> employeeIds) {
        Map<Long, DynamicObject> existing = RegProcessRepository.getInstance().queryByEmployeeIds(employeeIds, null);
        List<DynamicObject> processes = new ArrayList<>(employeeIds.size());
        for (Long employeeId : new LinkedHashSet<>(employeeIds)) {
            DynamicObject process = existing.get(employeeId);
            if (process == null) {
                process = new DynamicObject("hdm_regprocess");
                process.set("employee_id", employeeId);
                DynamicObject[] trialPeriods = IPersonAboutService.getInstance()
                        .queryTrialPeriodByEmployeeId(Collections.singletonList(employeeId), true);
                if (trialPeriods.length > 0) {
                    process.set("assignment_id", trialPeriods[0].getLong("assignment"));
                }
            }
            processes.add(process);
        }
        return processes;
    }
}
