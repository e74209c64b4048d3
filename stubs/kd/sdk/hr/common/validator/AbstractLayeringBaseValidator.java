// Stand-in for the HR SDK's AbstractLayeringBaseValidator: the base of the layering (business-rule)
// validators that enabled hrcs_bizrule rows switch on by their serviceclass. It adds nothing to the
// host's AbstractValidator; the rule lookup lives in HRDataBaseOp.onAddValidators.
package kd.sdk.hr.common.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractLayeringBaseValidator extends AbstractValidator {
}
