/*
 * Checks each part-time bill before rollback. ParttimeApplyBillHelper.canRollBack must accept the
 * bill, and the linked "ba_po_tid" assignment must not have ended yet. Each failure adds its own
 * fatal error and both checks always run, so one bill can collect two messages.
 */
package kd.hr.hdm.opplugin.parttime.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.common.parttime.service.ParttimeApplyBillHelper;

/**
 * 校验：
 * 1、jobstatus 必须是已兼职，并且synresult 必须是同步成功
 * 2、员工兼职已终止的不能撤回
 */
public class PartBillRollbackValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            // A null or empty selection has nothing to validate.
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject partBill = extendedDataEntity.getDataEntity();
            //撤回
            boolean canRollBack = ParttimeApplyBillHelper.canRollBack(partBill);
            if (!canRollBack) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "只能对兼职状态为“已兼职”且同步结果为“同步成功”的单据操作“撤回”。", "PartBillRollbackValidator_1",
                    "hr-hdm-opplugin", new Object[0]));
            }
            //校验员工是否兼职已终止
            DynamicObject empPosOrgRel = partBill.getDynamicObject("ba_po_tid");
            // The check compares days, so an assignment ending today has not ended yet.
            Date now = new Date();
            // A bill with no linked assignment skips the ended check.
            if (empPosOrgRel != null && HRDateTimeUtils.dayBefore(empPosOrgRel.getDate("enddate"), now)) {
                this.addFatalErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("员工兼职已终止，不能撤回。", "PartBillRollbackValidator_2", "hr-hdm-opplugin",
                        new Object[0]));
            }
        }
    }

}
