/*
 * Terminates part-time apply bills. A rollback validator is registered for the operation. Inside
 * the transaction, every bill gets its termination fields from ParttimeApplyBillHelper, using the
 * current user, the current time and the termreason option.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.common.parttime.service.ParttimeApplyBillHelper;
import kd.hr.hdm.opplugin.parttime.validator.PartBillRollbackValidator;

/**
 * hdm_parttimeapplybill
 * 兼职申请单-终止
 *
 */
public final class PartBillRollbackOp extends PartBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PartBillRollbackValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // 终止校验
        if ("rollback_validator".equals(operationKey)) {
            e.setCancelOperation(true);
            return;
        }
        // 获取终止上下文信息
        long currUserId = RequestContext.get().getCurrUserId();
        // One time value is shared by all bills in the call.
        Date termDate = new Date();
        OperateOption option = getOption();
        String termReason = option.getVariableValue("termreason", "");

        DynamicObject[] partBills = e.getDataEntities();
        for (DynamicObject partBill : partBills) {
            ParttimeApplyBillHelper.setTermFieldValue(partBill, currUserId, termDate, termReason);
        }
    }
}
