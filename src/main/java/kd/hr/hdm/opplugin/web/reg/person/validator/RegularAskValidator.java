/*
 * Validator attached to the regularization ask operation; it adds no error messages.
 */
package kd.hr.hdm.opplugin.web.reg.person.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 转正询问校验器
 */
public class RegularAskValidator extends AbstractValidator {

    @Override
    public void validate() {
        getDataEntities();
    }

}
