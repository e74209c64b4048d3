/*
 * Checks whether bills may be revoked, driven by the operation's "origin" option, which defaults
 * to "apply". A "batch" origin skips all checks. Any other origin except "apply" must match the
 * bill's originator according to TransferJudgementUtil.isOriginator. The default "apply" origin
 * rejects only bills whose originator equals the code of TransferOriginatorEnum.MY.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.common.transfer.util.TransferJudgementUtil;
import kd.sdk.hr.hdm.common.enums.transfer.TransferOriginatorEnum;

/**
 * 撤销时的校验
 */
public class TransferUnSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String origin = getOption().getVariableValue("origin", "apply");
        // Returning before the loop means a batch revoke adds no error to any bill.
        if ("batch".equals(origin)) {
            return;
        }
        for(ExtendedDataEntity dataEntity:dataEntities){
            DynamicObject bill = dataEntity.getDataEntity();
            String originator = bill.getString("originator");// 发起方为员工时不允许撤回
            // Each failing bill gets its own fatal error, and the loop goes on so that every bill
            // is checked.
            if(!HRStringUtils.equals("apply", origin)){
                if(!TransferJudgementUtil.isOriginator(origin, originator)){
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("只有发起方可以撤销。", "TransferUnSubmitValidator_0", "hr-hdm-opplugin", new Object[0]));
                }
            }
            else {
                if(HRStringUtils.equals(origin, "my")){
                    continue;
                }
                if(HRStringUtils.equals(TransferOriginatorEnum.MY.getOriginator(), originator)){
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("该调动申请为员工发起，暂不允许撤销操作。", "TransferUnSubmitValidator_0", "hr-hdm-opplugin", new Object[0]));
                }
            }
        }
    }
}
