/*
 * Adds the trial-info rule to the batch regularization loop.
 * BatchRegValidateHelper.validateTrialInfo gets the entry rows and their DataValidates, and what
 * it records there is reported on the bill.
 */
package kd.hr.hdm.opplugin.reg.validator.layering.batch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.application.reg.service.helper.validator.BatchRegValidateHelper;
import kd.hr.hdm.common.parttime.entity.DataValidate;

/**
 * @Description 批量转正单维度
 * 校验条目中试用期信息
 */
public class BatchRegTrialInfoValidator extends AbstractBatchRegBillValidator {

    @Override
    protected void bizValidator(DynamicObject batchRegBill, List<DynamicObject> entryRegBillList, List<DataValidate<DynamicObject>> dataValidates) {
        BatchRegValidateHelper.validateTrialInfo(entryRegBillList, dataValidates);
    }
}
