/*
 * Deprecated terminate validator whose empty validate never reports an error.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 终止时的校验逻辑
 */
@Deprecated
public class TransferTerminateValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
