/*
 * Checks each bill through the bill service's in-process validation; the base class turns the
 * collected errors or warnings into messages.
 */
package kd.hr.hdm.opplugin.reg.validator.layering;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;

/**
 * 转正审批中校验
 */
public class RegBillInProcessValidator extends AbstractRegBillValidator {

    @Override
    void bizValidate(DynamicObject regBill, Map<String, List<String>> errorMap) {
        IRegBillService.getInstance().doValidateBillInProcess(regBill, errorMap, false);
    }
}
