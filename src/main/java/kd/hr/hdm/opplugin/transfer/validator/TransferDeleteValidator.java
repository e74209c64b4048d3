/*
 * Decides which transfer bills may be deleted, based on the operation's "origin" option, which
 * defaults to "apply". With origin "out" the bill's transferoutstatus must equal the approve
 * status of TransferInStatusEnum.transferInInit, and with "in" its transferinstatus must. The
 * originator must also not be the other side: "2" is rejected for out and "1" for in. Any other
 * origin, including the default, runs neither check, so every bill passes.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.common.transfer.enums.TransferInStatusEnum;

public class TransferDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String origin = getOption().getVariableValue("origin", "apply");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String originator = dynamicObject.getString("originator");
            if (origin.equals("out")) {//调出 原状态字段为调出状态
                String transferOutStatus = dynamicObject.getString("transferoutstatus");
                boolean isLegal = HRStringUtils.equals(transferOutStatus, TransferInStatusEnum.transferInInit.getApproveStatus());
                if (!isLegal) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("只能删除调出审批状态为“待调出部门提交”的单据。", "TransferDeleteValidator_0", "hr-hdm-opplugin", new Object[0]));
                    // Skip to the next bill at the first failure, so each bill carries at most one
                    // error and a wrong status is reported before the originator check.
                    continue;
                }
                if (originator.equals("2")) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("只有发起方可以删除。", "TransferDeleteValidator_1", "hr-hdm-opplugin", new Object[0]));
                    continue;
                }
            }
            if (origin.equals("in")) {//调入的状态字段为调入状态
                String transferInStatus = dynamicObject.getString("transferinstatus");
                boolean isLegal = HRStringUtils.equals(transferInStatus, TransferInStatusEnum.transferInInit.getApproveStatus());
                if (!isLegal) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("只能删除调入审批状态为“待调入部门提交”的单据。", "TransferDeleteValidator_2", "hr-hdm-opplugin", new Object[0]));
                    continue;
                }
                // Example: origin "in" with the status at the init value and originator "1" gives
                // the originator error, while originator "2" passes.
                if (originator.equals("1")) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("只有发起方可以删除。", "TransferDeleteValidator_1", "hr-hdm-opplugin", new Object[0]));
                }
            }
        }
    }
}
