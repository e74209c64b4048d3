/*
 * Runs the person service's cross-bill check for each bill and reports only its errors.
 */
package kd.hr.hdm.opplugin.reg.validator.layering;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;

/**
 * 跨单据
 */
public class RegEmployeeCrossValidator extends AbstractRegBillValidator {

    @Override
    void bizValidate(DynamicObject regBill, Map<String, List<String>> errorMap) {
        IPersonAboutService.getInstance().doPersonCrossValidate(regBill, errorMap, Boolean.FALSE);
    }

    /**
     * Unlike the base version, warnings are never reported here; if the ERROR list is empty the
     * bill gets no message at all, even when the check filled the WARNING list.
     */
    @Override
    protected void showMessage(ExtendedDataEntity extendedDataEntity, Map<String, List<String>> errorMap) {
        List<String> errorList = errorMap.get(RegBillServiceEnum.ERROR.getCode());
        if (!CollectionUtils.isEmpty(errorList)) {
            for (String info : errorList) {
                this.addErrorMessage(extendedDataEntity, info);
            }
        }
    }
}
