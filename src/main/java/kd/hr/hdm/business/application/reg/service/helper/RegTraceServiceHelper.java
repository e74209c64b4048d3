/*
 * Appends one regularization trace row per call, recording the employee, operator user, operation
 * code and current time, and saves it immediately. Existing traces are never read or changed.
 */
package kd.hr.hdm.business.application.reg.service.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * 员工转正的操作轨迹（hdm_regtrace）
 */
public final class RegTraceServiceHelper {

    private RegTraceServiceHelper() {
    }

    /**
     * 记一条轨迹：员工、操作人、操作编码（如 1010 发起征询、1040 撤销提交、1080 终止）与时间
     */
    public static void logRegular(Long employeeId, long operatorUserId, String code) {
        DynamicObject trace = new DynamicObject("hdm_regtrace");
        trace.set("employee_id", employeeId);
        trace.set("operator_id", operatorUserId);
        trace.set("operation", code);
        trace.set("optime", new Date());
        ORM.create().save(new DynamicObject[]{trace});
    }
}
