/*
 * Save operation for registration bills. It adds the application bill validator and the job
 * position validator. After the superclass transaction step, it stores temporary postpone ask and
 * probation remark data, tagged as coming from an HR save.
 */
package kd.hr.hdm.opplugin.web.reg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.domain.reg.util.RegValueChangeUtil;
import kd.hr.hdm.common.reg.enums.PostponeAskResultUpdateSourceEnum;
import kd.hr.hdm.common.reg.enums.ProbationRemarkUpdateSourceEnum;
import kd.hr.hdm.opplugin.validator.reg.RegAppBillValidator;
import kd.hr.hdm.opplugin.validator.reg.RegJobPositionValidator;
import kd.sdk.hr.hdm.common.enums.reg.RegBillTypeEnum;

/**
 * @description 登记流程-保存操作
 */
public final class RegSaveOp extends RegAppBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        RegAppBillValidator regAppBillValidator = new RegAppBillValidator();
        // Integer.MIN_VALUE gives this validator the lowest sequence number, so it is ordered
        // ahead of RegJobPositionValidator.
        regAppBillValidator.setSeq(Integer.MIN_VALUE);
        e.addValidator(regAppBillValidator);
        e.addValidator(new RegJobPositionValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] regBills = e.getDataEntities();
        // Each bill's own regbilltype decides whether that bill is treated as direct.
        for (DynamicObject regBill : regBills) {
            String type = regBill.getString("regbilltype");
            // A bill counts as direct registration only when its type equals the QUICKSINGLE status.
            boolean isDirectReg = RegBillTypeEnum.QUICKSINGLE.getStatus().equals(type);
            RegValueChangeUtil.setTempData(new DynamicObject[]{regBill}, isDirectReg, PostponeAskResultUpdateSourceEnum.HR_SAVE_BILL, ProbationRemarkUpdateSourceEnum.HR_SAVE_BILL);
        }
    }
}
