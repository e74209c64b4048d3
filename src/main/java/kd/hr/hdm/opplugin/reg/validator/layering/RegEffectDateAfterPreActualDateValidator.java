/*
 * Flags bills whose actual effective date (b_effectivedate) is later than the pre-set date
 * (preactualdate), checking each bill on its own with no queries.
 */
package kd.hr.hdm.opplugin.reg.validator.layering;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.hr.common.validator.AbstractLayeringBaseValidator;

/**
 * DESC : 审批通过 实际转正日期晚于预转正日期
 */
public class RegEffectDateAfterPreActualDateValidator extends AbstractLayeringBaseValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 实际转正日期
            Date regDate = bill.getDate("b_effectivedate");
            // 预转正日期
            Date preRegularDate = bill.getDate("preactualdate");

            // Both dates must be present; if either is null the bill is not checked. after is
            // strict, so equal dates pass and only a later date adds the message, reported through
            // addWarningMessage so that the user can confirm and go on.
            if (regDate != null && preRegularDate != null) {
                // 实际转正日期 大于 预转正日期
                if (regDate.after(preRegularDate)) {
                    String warningMsg = ResManager.loadKDString("实际转正日期晚于预转正日期，可能会有用工风险，是否继续发起转正？", "RegEffectDateAfterPreActualDateValidator_0", "hr-hdm-formplugin");
                    this.addWarningMessage(dataEntity, warningMsg);
                }
            }
        }
    }
}
