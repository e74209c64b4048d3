/*
 * Rejects batch registration bills that are under approval, one header at a time, inside the
 * operation transaction. Each header gets the approve-rejected status. The registration bills
 * found from its entries are filtered by removeDepart, then go through the single-bill
 * "wfauditnotpass" operation and after that the service's executeAuditNotPassed.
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
 * 批量登记-驳回OP
 * </p>
 */
public final class BatchRegWfAuditNotPassOp extends BatchRegEventOp {

    private static final Log LOGGER = LogFactory.getLog(BatchRegWfAuditNotPassOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Ensures the loaded headers carry the fields used here, including the entry rows the
        // bills are found from.
        fieldKeys.addAll(Arrays.asList("id", "billstatus", "entryentity", "issubmit"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] batchRegBills = e.getDataEntities();
        auditDisagree(batchRegBills);
    }

    /**
     * 批量审核不通过
     */
    private void auditDisagree(DynamicObject[] batchRegBills) {
        Arrays.stream(batchRegBills).forEach(batchRegBill -> {
            //单据状态变成 已驳回
            batchRegBill.set("billstatus", RegBillStatusEnum.APPROVEREJECTED.getCode());
            DynamicObjectCollection entryEntity = batchRegBill.getDynamicObjectCollection("entryentity");
            // The header status is set before this lookup, so it changes even when the filtered
            // array turns out empty.
            DynamicObject[] regBills = getRegBillById(entryEntity);
            regBills = removeDepart(regBills);
            // The single-bill operation runs first, and executeAuditNotPassed then receives the
            // same filtered array.
            invokeSingleBillOp(regBills, "wfauditnotpass");
            IRegBillService.getInstance().executeAuditNotPassed(regBills);
        });
    }
}
