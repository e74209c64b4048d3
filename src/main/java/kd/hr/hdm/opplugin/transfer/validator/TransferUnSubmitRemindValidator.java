/*
 * Deprecated revoke-reminder validator; its validate is empty and rejects no bill.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 撤销提醒校验
 */
@Deprecated
public class TransferUnSubmitRemindValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
