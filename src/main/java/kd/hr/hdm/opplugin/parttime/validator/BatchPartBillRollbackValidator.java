/*
 * Validates a rollback request on a batch part-time bill. A request that selects more than one
 * bill is refused outright. For a single bill, the validator reads its "entryentity" rows and
 * blocks the rollback in two cases: while any row is still synchronizing ("synresult" equal to
 * "1"), and when no row passes ParttimeApplyBillHelper.canRollBack. The two checks run
 * independently, so one bill can receive both fatal messages.
 */
package kd.hr.hdm.opplugin.parttime.validator;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hdm.common.parttime.service.ParttimeApplyBillHelper;

/**
 * 批量兼职单撤回校验
 */
public class BatchPartBillRollbackValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // With no bills selected there is nothing to check, so the validator returns silently.
        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            return;
        }
        // 不支持批量操作
        if (extendedDataEntities.length > 1) {
            // Every selected bill gets the fatal error, so none of them can proceed; selecting
            // three bills yields three identical messages.
            Arrays.stream(extendedDataEntities)
                .forEach(e -> this.addFatalErrorMessage(e, ResManager.loadKDString(
                    "为防止误操作，不支持批量操作“撤回”。", "BatchPartBillRollbackValidator_0", "hr-hdm-opplugin",
                    new Object[] {})));
            return;
        }

        ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];
        DynamicObject batchpartbill = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entryentity = batchpartbill.getDynamicObjectCollection("entryentity");

        // 校验单据中是否存在同步中的数据
        boolean synchronous = entryentity.stream()
            .anyMatch(dy -> "1".equals(dy.getString("synresult")));
        // There is no return after this error, so the canRollBack check below still runs and may
        // add a second message.
        if (synchronous) {
            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("单据中存在“同步中”的数据，请执行完成后再进行撤回处理。",
                "BatchPartBillRollbackValidator_2", "hr-hdm-opplugin", new Object[] {}));
        }

        // 校验单据中是否存在jobstatus为已兼职且synresult为同步成功的数据
        boolean canRollBack = entryentity.stream().anyMatch(ParttimeApplyBillHelper::canRollBack);
        // anyMatch needs only one qualifying row; an empty entry collection yields false and
        // therefore an error.
        if (!canRollBack) {
            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                "单据中不存在兼职状态为“已兼职”且同步结果为“同步成功”的数据，无法操作撤回。", "BatchPartBillRollbackValidator_1",
                "hr-hdm-opplugin", new Object[] {}));
        }
    }
}
