/*
 * Runs the person service's trial check on each bill; the base class reports the errors found, or
 * the warnings when there are none.
 */
package kd.hr.hdm.opplugin.reg.validator.layering;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;

/**
 * 试用校验
 */
public class RegTrialInfoValidator extends AbstractRegBillValidator {

    @Override
    void bizValidate(DynamicObject regBill, Map<String, List<String>> errorMap) {
        IPersonAboutService.getInstance().validateTrial(regBill, errorMap);
    }

}
