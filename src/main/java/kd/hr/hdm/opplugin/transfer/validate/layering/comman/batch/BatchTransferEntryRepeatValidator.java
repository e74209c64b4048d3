/*
 * Rejects a batch transfer whose entry list names the same employee more than once. Only the
 * entries of the first data entity are examined. Entries with employee id 0 are left out, and the
 * rest are grouped by employee id. A group of two or more raises one error if any of its entries
 * has the batch transfer type.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman.batch;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hdm.common.transfer.enums.TransferTypeEnum;
import kd.hr.hdm.opplugin.transfer.validate.layering.comman.AbstractTransferLayeringBaseValidator;

/**
 * 调动人员信息分录数据重复校验
 *
 */
public class BatchTransferEntryRepeatValidator  extends AbstractTransferLayeringBaseValidator {

    /**
     * 场景：调动人员信息分录数据中存在重复数据
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDataEntity().getDynamicObjectCollection("entryentity");
        // 按调动人员分组（分录调动人员数据重复）
        Map<Long, List<DynamicObject>> groupMap = dynamicObjectCollection.stream().filter(entryBill -> entryBill.getLong("bb_em_tid.id") != 0)
                .collect(Collectors.groupingBy(entryBill -> entryBill.getLong("bb_em_tid.id")));
        // 标记是否存在
        boolean exists = false;
        // 校验调动人员数据是否重复
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> empEntries = entry.getValue();
            // Example: entries for employees 7, 7 and 9 form a group of size 2 for employee 7. If
            // either of those entries has the batch type, one message is added and the method
            // returns, so at most one message is ever added.
            if (empEntries.size() > 1) {
                for (DynamicObject entryBill : empEntries) {
                    // 批量调动
                    if (TransferTypeEnum.BATCH.getType().longValue() == entryBill.getLong("transfertype.id")) {
                        this.addErrorMessage(dataEntities[0],ResManager.loadKDString(
                                "调动人员信息分录存在多条重复数据，请调整。"
                                ,"BatchTransferEntryRepeatValidator_0"
                                ,"hr-hdm-business"
                                ,new Object[0]));
                        exists = true;
                        break;
                    }
                }
                // 退出单据校验数据循环
                if (exists) {
                    return;
                }
            }
        }
    }
}
