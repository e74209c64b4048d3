/*
 * Before the save transaction, fills the first batch bill's registration entries through the batch
 * registration service and marks each entry with regstatus "1010". It then passes the entries'
 * employee ids to RegProcessServiceHelper, with that same status and a flag for whether the first
 * entry's bill type equals the HR type code.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.application.reg.service.IBatchRegService;
import kd.hr.hdm.business.application.reg.service.helper.RegProcessServiceHelper;
import kd.sdk.hr.hdm.common.enums.reg.RegBillTypeEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;

/**
 * 批量登记申请单保存
 *
 *
 */
public final class BatchRegApplyBillSaveOp extends BatchRegBillBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        DynamicObjectCollection entryentity = dataEntities[0].getDynamicObjectCollection("entryentity");
        IBatchRegService.getInstance().fillDynamicObjectCollection4Save(entryentity);
        List<Long> employeeIdList = entryentity.stream().map(regBill -> regBill.getLong("bb_em_tid.id")).collect(Collectors.toList());
        entryentity.stream().forEach(regBill -> regBill.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode()));
        // Only the first entry's type is read, so an empty entry collection throws here.
        String type = entryentity.get(0).getString("regbilltype");
        RegProcessServiceHelper.updateWhenRegBatch(employeeIdList, RegBillTypeEnum.HR.getStatus().equals(type), RegBusinessStatusEnum.WAIT_REG.getCode());
    }
}
