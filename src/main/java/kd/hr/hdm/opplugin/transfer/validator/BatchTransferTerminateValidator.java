/*
 * Validator whose validate does nothing, so every bill passes it.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import kd.bos.entity.validate.AbstractValidator;

@Deprecated
public class BatchTransferTerminateValidator extends AbstractValidator {

    @Override
    public void validate() {
        //空方法
    }
}
