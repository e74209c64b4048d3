/*
 * Transfer-in revoke validator whose empty validate never adds an error.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * hr-hdm-opplugin
 * 调动-单据-调入审批单操作校验器--撤销
 */
public class TransferInUnSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {

    }
}
