/*
 * Sends batch registration bills back for resubmission, one header at a time, inside the operation
 * transaction. Each header gets the waiting-for-resubmission status. The registration bills from
 * its entries are filtered by removeDepart, then run the single-bill "wfrejecttosubmit" operation,
 * followed by executeAuditToSubmit.
 */
package kd.hr.hdm.opplugin.web.reg.batch;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;

/**
 * <p>
 * 批量登记-打回OP
 * </p>
 */
public final class BatchRegWfRejectToSubmitOp extends BatchRegEventOp {

    private static final Log LOGGER = LogFactory.getLog(BatchRegWfRejectToSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Ensures the loaded headers carry the fields this operation reads and writes.
        fieldKeys.addAll(Arrays.asList("id", "billstatus", "entryentity", "issubmit"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] batchRegBills = e.getDataEntities();
        auditReject(batchRegBills);
    }

    private void auditReject(DynamicObject[] batchRegBills) {
        Arrays.stream(batchRegBills).forEach(batchRegBill -> {
            //单据状态变成 待重新提交
            batchRegBill.set("billstatus", RegBillStatusEnum.WAITRESUBMIT.getCode());
            DynamicObjectCollection entryEntity = batchRegBill.getDynamicObjectCollection("entryentity");
            // The header status is already set at this point, whether or not any bill survives the
            // filtering.
            DynamicObject[] regBills = getRegBillById(entryEntity);
            regBills = removeDepart(regBills);
            // The single-bill operation runs before executeAuditToSubmit, and both receive the
            // same filtered array.
            invokeSingleBillOp(regBills, "wfrejecttosubmit");
            IRegBillService.getInstance().executeAuditToSubmit(regBills);
        });
    }

}
