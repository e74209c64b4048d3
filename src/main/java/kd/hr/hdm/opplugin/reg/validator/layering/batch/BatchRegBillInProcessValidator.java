/*
 * Checks whether the people on each batch bill's rows already have a bill in process, handing the
 * check to IRegBillService inside the shared batch loop.
 */
package kd.hr.hdm.opplugin.reg.validator.layering.batch;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.sdk.hr.hdm.common.enums.parttime.ValidateRangeEnum;

/**
 * @Description 批量转正单维度
 * 校验条目中的人员是否存在进行中的单据
 */
public class BatchRegBillInProcessValidator extends AbstractBatchRegBillValidator {

    /**
     * A DataValidate whose range is already VALIDATE_ERROR is left out, so the service sees only
     * rows not yet failed. An empty filtered list is still passed.
     */
    @Override
    protected void bizValidator(DynamicObject batchRegBill, List<DynamicObject> entryRegBillList, List<DataValidate<DynamicObject>> dataValidates) {
        // 仅对尚未校验失败的数据批量校验进行中单据
        IRegBillService.getInstance().doBatchValidateBillInProcess(
                dataValidates.stream().filter(dataValidate -> ValidateRangeEnum.VALIDATE_ERROR != dataValidate.getValidatorContext().getRange()).collect(Collectors.toList()));
    }
}
