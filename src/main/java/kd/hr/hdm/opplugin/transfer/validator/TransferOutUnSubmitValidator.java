/*
 * Transfer-out revoke validator; validate is empty, so it rejects no bill.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * hr-hdm-opplugin
 * 调动-单据-调出审批单操作校验器--撤销
 */
public class TransferOutUnSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
