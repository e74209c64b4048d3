/*
 * Adds the org-equality rule to the batch regularization loop. Unlike the other rules, it also
 * passes the parent bill to BatchRegValidateHelper.validateOrgEqual, along with the rows and their
 * DataValidates.
 */
package kd.hr.hdm.opplugin.reg.validator.layering.batch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.application.reg.service.helper.validator.BatchRegValidateHelper;
import kd.hr.hdm.common.parttime.entity.DataValidate;

/**
 * @Description 批量转正单维度
 * 组织一致性校验
 */
public class BatchRegOrgEqualValidator extends AbstractBatchRegBillValidator {
    @Override
    protected void bizValidator(DynamicObject batchRegBill, List<DynamicObject> entryRegBillList, List<DataValidate<DynamicObject>> dataValidates) {
        BatchRegValidateHelper.validateOrgEqual(batchRegBill, entryRegBillList, dataValidates);
    }
}
