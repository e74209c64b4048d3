/*
 * Raises a fatal error, naming the employee, for every bill whose status is neither the
 * ALREADYSUBMIT code nor the APPROVING code, so reminders go only to bills still in the flow.
 */
package kd.hr.hdm.opplugin.web.reg.apply.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;

/**
 * 转正流程催办校验：仅已提交或审批中的单据可催办
 */
public class RegWfRemindValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String billStatus = dataEntity.getDataEntity().getString("billstatus");
            // The dotted path reads the name through the employee reference, which RegWfRemindOp
            // adds to the loaded fields.
            String empName = dataEntity.getDataEntity().getString("bb_em_tid.name");
            if (!RegBillStatusEnum.ALREADYSUBMIT.getCode().equals(billStatus)
                && !RegBillStatusEnum.APPROVING.getCode().equals(billStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                    "{0}转正流程的单据状态不等于已提交或审批中，不在流程中，无需催办。", "RegWfRemindValidator_0", "hr-hdm-opplugin",
                    empName));
            }
        }
    }
}
