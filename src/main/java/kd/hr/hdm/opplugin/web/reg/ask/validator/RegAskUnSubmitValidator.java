/*
 * Checks that each inquiry detail being retracted is still newest and has no opinion yet. It uses
 * the values loaded with the operation, which RegRetractAskOp requests in onPreparePropertys.
 */
package kd.hr.hdm.opplugin.web.reg.ask.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 撤回时校验
 */
public class RegAskUnSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String opinion = dataEntity.getDataEntity().getString("opinion");
            boolean isNewest = dataEntity.getDataEntity().getBoolean("isnewest");
            // A detail that is not newest gets only the not-found message. The opinion check runs
            // only for newest details, so each entity gets at most one error.
            if (!isNewest) {
                addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("问询任务不存在，无法执行“撤回”操作。", "RegAskUnSubmitValidator_1", "hr-hdm-opplugin"));
            } else {
                if (HRStringUtils.isNotEmpty(opinion)) { // 已经处理
                    addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("当前问询任务已处理，无法执行“撤回”操作。",
                                    "RegAskUnSubmitValidator_0", "hr-hdm-opplugin"));
                }
            }
        }
    }
}
