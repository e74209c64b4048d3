/*
 * Rejects submitting on behalf of another person for bills whose regbilltype equals
 * RegBillTypeEnum.EMP's status, leaving other bill types unchecked.
 */
package kd.hr.hdm.opplugin.reg.validator.layering;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.hr.common.validator.AbstractLayeringBaseValidator;
import kd.sdk.hr.hdm.common.enums.reg.RegBillTypeEnum;

/**
 * DESC : 代提校验：员工申请的转正单不支持代提交
 */
public class RegRepresentSubmitValidator extends AbstractLayeringBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject billObj = extendedDataEntity.getDataEntity();

            // The enum value is the receiver of equals, so a null regbilltype simply does not
            // match and adds no error.
            if (RegBillTypeEnum.EMP.getStatus().equals(billObj.getString("regbilltype"))) {
                String errorMsg = ResManager.loadKDString("员工申请的转正单暂不支持PC端代提交。", "RegBillServiceImpl_18", "hr-hdm-business");
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

}
