/*
 * Adds the quit rule to the batch regularization loop. BatchRegValidateHelper.validateQuit gets
 * the entry rows and their DataValidates, and what it records there is reported on the bill.
 */
package kd.hr.hdm.opplugin.reg.validator.layering.batch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.application.reg.service.helper.validator.BatchRegValidateHelper;
import kd.hr.hdm.common.parttime.entity.DataValidate;

/**
 * @Description 批量转正单维度
 * 人员离职校验
 */
public class BatchRegEmployeeQuitValidator extends AbstractBatchRegBillValidator {

    @Override
    protected void bizValidator(DynamicObject batchRegBill, List<DynamicObject> entryRegBillList, List<DataValidate<DynamicObject>> dataValidates) {
        BatchRegValidateHelper.validateQuit(entryRegBillList, dataValidates);
    }
}
