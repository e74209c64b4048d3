// Stand-in for the HR platform's AbstractHRBizRuleBaseValidator: the business-rule validator base, a
// plain host AbstractValidator.
package kd.hr.hbp.business.bizrule.validate.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractHRBizRuleBaseValidator extends AbstractValidator {
}
