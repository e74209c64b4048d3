/*
 * Restricts saving to bills whose billstatus is "A" or "G". When the save was triggered with the
 * WF option set to "TRUE", no bill is checked.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;

public class MyTransferSaveBillStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 获取是否消息中心（工作流）引起的保存，如果工作流引起则跳过校验
        // Defaults to "FALSE" when the option is absent, and any value other than "TRUE" means the
        // checks run.
        String wfValue = getOption().getVariableValue("WF", "FALSE");
        if (HRStringUtils.equals(wfValue, "TRUE")) {
            return;
        }

        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String billStatus = dynamicObject.getString("billstatus");
            // Each bill is judged on its own, and every bill in another status gets its own fatal
            // error.
            if (!HRStringUtils.equals(billStatus, "A") && !HRStringUtils.equals(billStatus, "G")) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("只可保存单据状态为“暂存”和“待重新提交”的单据。", "MyTransferSaveBillStatusValidator_0", "hr-hdm-opplugin", new Object[0]));
            }
        }
    }

}
