/*
 * Runs the person service's quit check on each bill; the base class reports the collected errors,
 * or the warnings when no error was found.
 */
package kd.hr.hdm.opplugin.reg.validator.layering;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;

/**
 * 离职校验
 */
public class RegEmployeeQuitValidator extends AbstractRegBillValidator {

    @Override
    void bizValidate(DynamicObject regBill, Map<String, List<String>> errorMap) {
        IPersonAboutService.getInstance().validateQuit(regBill, errorMap);
    }
}
