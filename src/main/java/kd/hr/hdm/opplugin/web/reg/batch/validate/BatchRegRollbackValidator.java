/*
 * Blocks the batch regularization rollback unless exactly one bill is selected, none of its entry
 * rows is still syncing, and at least one row has a finished regularization result that synced
 * successfully. Each failed condition adds its own fatal error to the bill, so one bill can
 * collect both the syncing error and the no-eligible-row error.
 */
package kd.hr.hdm.opplugin.web.reg.batch.validate;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;

/**
 * 批量转正撤回校验器
 */
public class BatchRegRollbackValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities){

            DynamicObject batchBill = dataEntity.getDataEntity();

            ExtendedDataEntity[] entities = getDataEntities();
            // The count check covers the whole selection, so when two bills are selected both get
            // the rejection message and validation stops before any entry rows are read.
            if(entities == null || entities.length == 0){
                return;
            }
            // 为避免误操作, 批量操作暂不支持"撤回"
            if(entities.length > 1){
                Arrays.stream(entities).forEach(extendedDataEntity ->
                        this.addFatalErrorMessage(extendedDataEntity,ResManager.loadKDString("为防止误操作，不支持批量操作“撤回”。", "BatchRegRollbackValidator_1", "hr-hdm-opplugin", new Object[0])));
                return;
            }

            DynamicObjectCollection regBills = batchBill.getDynamicObjectCollection("entryentity");

            // A single row with syncstatus "-1", which the message calls syncing, is enough to
            // reject the whole bill.
            boolean existSyncing = regBills.stream().anyMatch(regBill -> regBill.getString("syncstatus").equals("-1"));
            if(existSyncing){
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("单据中存在“同步中”的数据，请执行完成后再进行撤回处理。", "BatchRegRollbackValidator_2", "hr-hdm-opplugin", new Object[0]));
            }

            // 存在转正状态为"已转正"和"不予转正"且同步结果为"同步成功"的数据, 才允许操作撤回
            boolean canRollback = regBills.stream().anyMatch(regBill -> (regBill.getString("regstatus").equals(RegBusinessStatusEnum.ALREADY_REGED.getCode()) || regBill.getString("regstatus").equals(RegBusinessStatusEnum.REJECT_REG.getCode()) ) && regBill.getString("syncstatus").equals("1"));
            // One qualifying row is enough: a bill whose only matching row has regstatus "1050"
            // and syncstatus "1" passes, even if every other row fails.
            if(!canRollback){
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("单据中不存在转正状态为“已转正”和“不予转正”且同步结果为“同步成功”的数据，无法操作撤回。", "BatchRegRollbackValidator_0", "hr-hdm-opplugin", new Object[0]));
            }
        }
    }
}
