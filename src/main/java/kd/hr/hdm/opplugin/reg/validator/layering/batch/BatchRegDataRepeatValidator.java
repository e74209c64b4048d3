/*
 * Adds the data-repeat rule to the batch regularization loop.
 * BatchRegValidateHelper.validateDataRepeat receives the entry rows and their DataValidates, and
 * whatever it records there becomes the bill's error.
 */
package kd.hr.hdm.opplugin.reg.validator.layering.batch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.application.reg.service.helper.validator.BatchRegValidateHelper;
import kd.hr.hdm.common.parttime.entity.DataValidate;

/**
 * @Description 批量转正单维度
 * 数据重复校验
 */
public class BatchRegDataRepeatValidator extends AbstractBatchRegBillValidator {

    @Override
    protected void bizValidator(DynamicObject batchRegBill, List<DynamicObject> entryRegBillList, List<DataValidate<DynamicObject>> dataValidates) {
        // 数据重复校验
        BatchRegValidateHelper.validateDataRepeat(entryRegBillList, dataValidates);
    }
}
