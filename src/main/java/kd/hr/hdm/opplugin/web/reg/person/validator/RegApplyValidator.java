/*
 * Rejects regularization applications for employees who are no longer on trial. The employee ids
 * of all selected records are checked in one batch call, and each record is then looked up in the
 * returned map, with the employee's name placed in its error.
 */
package kd.hr.hdm.opplugin.web.reg.person.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hdm.business.application.reg.service.helper.RegProcessServiceHelper;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;

/**
 * 转正申请校验器
 */
public class RegApplyValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // One id per record, in selection order and with duplicates kept, so the batch call sees
        // each record's employee.
        List<Long> empIds = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getLong("employee.id")).collect(Collectors.toList());
        Map<Long, Boolean> isTrialMap = IPersonAboutService.getInstance().isTrialPeriod(empIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long empId = dataEntity.getDataEntity().getLong("employee.id");
            String empName = dataEntity.getDataEntity().getString("employee.name");
            // An employee missing from the returned map counts as not on trial, so that record
            // also gets the fatal error.
            boolean isTrial = isTrialMap.getOrDefault(empId, false);
            RegProcessServiceHelper.getRegStatusByEmployee(empId);
            if(!isTrial) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}已不属于试用员工，无需发起转正申请", "RegApplyValidator_0", "hr-hdm-opplugin", new Object[]{empName}));
            }
        }
    }

}
