// Stand-in for the HR platform's HRDataBaseValidator: the HR validator base, a plain host AbstractValidator.
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class HRDataBaseValidator extends AbstractValidator {
}
