/*
 * Runs one shared check loop over batch regularization bills. For each bill it wraps the
 * "entryentity" rows into DataValidate objects and passes them to the subclass rule in
 * bizValidator. It then reads back every context marked VALIDATE_ERROR and joins their messages
 * into one error on that bill. Subclasses only supply bizValidator, so a rule can report a failure
 * only by setting the range and result on the DataValidate contexts it is given.
 */
package kd.hr.hdm.opplugin.reg.validator.layering.batch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.entity.DataValidateBuilder;
import kd.hr.hdm.common.parttime.entity.ValidateContext;
import kd.sdk.hr.common.validator.AbstractLayeringBaseValidator;
import kd.sdk.hr.hdm.common.enums.parttime.ValidateRangeEnum;

/**
 * @Description 批量转正单校验器抽象类，逐条校验分录中的转正单并汇总错误信息
 */
public abstract class AbstractBatchRegBillValidator extends AbstractLayeringBaseValidator {
    public AbstractBatchRegBillValidator() {
    }

    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // 遍历每条数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject batchRegBill = dataEntity.getDataEntity();
            DynamicObjectCollection regBillCollection = batchRegBill.getDynamicObjectCollection("entryentity");
            List<DynamicObject> entryRegBillList = new ArrayList<>(regBillCollection);

            // 生成校验数据
            List<DataValidate<DynamicObject>> dataValidates = DataValidateBuilder.builderCollection(entryRegBillList);
            // 具体校验规则
            bizValidator(batchRegBill, entryRegBillList, dataValidates);

            // 收集校验结果
            StringBuilder errorMsg = new StringBuilder();
            for (DataValidate<DynamicObject> dataValidate : dataValidates) {
                ValidateContext validatorContext = dataValidate.getValidatorContext();
                // Only contexts whose range is VALIDATE_ERROR add text. Every value in their
                // result map is appended with a CRLF, so two failed rows with one message each
                // give "msgA\r\nmsgB\r\n".
                if (ValidateRangeEnum.VALIDATE_ERROR == validatorContext.getRange()) {
                    Collection<String> values = validatorContext.getValidateResult().values();
                    for (String value : values) {
                        errorMsg.append(value).append("\r\n");
                    }
                }
            }

            // 表单步骤添加提示消息
            if (errorMsg.length() > 0) {
                // An empty builder means no row failed, which also covers a bill with no rows at
                // all, and then nothing is added for this bill.
                this.addErrorMessage(dataEntity, errorMsg.toString());
            }
        }
    }

    /**
     * Called once per bill, before the results are collected. The bill, its copied rows and their
     * DataValidates are passed in, and failures must be recorded in those DataValidates' contexts.
     */
    protected abstract void bizValidator(DynamicObject batchRegBill, List<DynamicObject> entryRegBillList, List<DataValidate<DynamicObject>> dataValidates);
}
