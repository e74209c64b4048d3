/*
 * Validator whose validate does nothing, so every bill passes it.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 我的调动-同意前校验
 */
@Deprecated
public class MyTransferAgreeValidator extends AbstractValidator {

    @Override
    public void validate() {
    }

}
