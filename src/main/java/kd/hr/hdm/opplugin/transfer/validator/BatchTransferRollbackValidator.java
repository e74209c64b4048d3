/*
 * Blocks rollback of a batch transfer bill based on the states of its entry rows. Each bill is
 * checked on its own, and both checks can add a message to the same bill.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BatchTransferRollbackValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject batchBill = dataEntity.getDataEntity();
            DynamicObjectCollection transferBills = batchBill.getDynamicObjectCollection("entryentity");
            // 存在同步中的数据不允许撤回
            boolean existSyncing = transferBills.stream().anyMatch(transferBill -> transferBill.getString("transfereffectstatus").equals("1"));
            if (existSyncing) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("单据中存在“同步中”的数据，请执行完成后再进行撤回处理。", "BatchRegRollbackValidator_2", "hr-hdm-opplugin", new Object[0]));
            }
            // 至少存在一条调动完成且同步成功的数据才可以撤回
            boolean canRollback = transferBills.stream().anyMatch(transferBill -> transferBill.getString("transferstatus").equals("2")
                    && transferBill.getString("transfereffectstatus").equals("2"));
            if (!canRollback) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("单据中不存在调动状态为“调动完成”且同步结果为“同步成功”的数据，无法操作撤回。", "BatchRegRollbackValidator_0", "hr-hdm-opplugin", new Object[0]));
            }
        }
    }
}
