/*
 * Approves batch registration bills, one header at a time, inside the operation transaction. Each
 * header gets the approve-passed status, and its entries are resolved to registration bills and
 * filtered by removeDepart. Bills whose regcomment id is not 1010 get the current date as their
 * effective date and are saved. After that, every filtered bill runs the single-bill "wfauditpass"
 * operation, whether it was updated or not.
 */
package kd.hr.hdm.opplugin.web.reg.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.domain.reg.repository.RegBaseBillRepository;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCommentEnum;

/**
 * <p>
 * 批量登记-审核通过OP
 * </p>
 */
public final class BatchRegWfAuditPassOp extends BatchRegEventOp {

    private static final Log LOGGER = LogFactory.getLog(BatchRegWfAuditPassOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Ensures the loaded headers carry the id, the status, the entry rows and the submit flag.
        fieldKeys.addAll(Arrays.asList("id", "billstatus", "entryentity", "issubmit"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] batchRegBills = e.getDataEntities();
        auditPass(batchRegBills);
    }

    /**
     * 批量审核通过
     */
    private void auditPass(DynamicObject[] batchRegBills) {
        Arrays.stream(batchRegBills).forEach(batchRegBill -> {
            //单据状态变成 已通过
            batchRegBill.set("billstatus", RegBillStatusEnum.APPROVEPASSED.getCode());
            DynamicObjectCollection entryEntity = batchRegBill.getDynamicObjectCollection("entryentity");
            DynamicObject[] regBills = getRegBillById(entryEntity);
            regBills = removeDepart(regBills);
            // Holds only the bills whose effective date changes, so the save below touches no
            // others.
            List<DynamicObject> updateBills = new ArrayList<>();
            for (DynamicObject regBill : regBills) {
                // A bill with regcomment id 1010 keeps its existing effective date; for example, a
                // bill with id 1020 gets the current date and is added to the list.
                if (regBill.getLong("regcomment.id") != RegCommentEnum.AGREE.getId()) {
                    regBill.set("b_effectivedate",new Date());
                    updateBills.add(regBill);
                }
            }

            // The save runs before wfauditpass is invoked, and if no bill qualifies, an empty
            // array is passed to update.
            RegBaseBillRepository.getInstance().update(updateBills.toArray(new DynamicObject[0]));
            invokeSingleBillOp(regBills, "wfauditpass");
        });
    }
}
