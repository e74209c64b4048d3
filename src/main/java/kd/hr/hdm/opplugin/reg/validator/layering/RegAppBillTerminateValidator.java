/*
 * Blocks the terminate operation for bills that the bill service's terminateBatchValidate rejects,
 * unless the caller marks the run as coming from a batch.
 */
package kd.hr.hdm.opplugin.reg.validator.layering;

import java.util.Arrays;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.StringUtils;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.sdk.hr.common.validator.AbstractLayeringBaseValidator;

/**
 * 转正申请-终止操作校验
 * */
public class RegAppBillTerminateValidator extends AbstractLayeringBaseValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds syncstatus to the loaded fields so the service check can read it on each bill.
        Set<String> fields = super.preparePropertys();
        fields.add("syncstatus");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String isFromBatch = this.getOption().getVariableValue("isFromBatch", "false");
        // The option defaults to "false", so only an explicit "true" skips every bill.
        if("true".equals(isFromBatch)) {
            return;
        }

        Arrays.stream(dataEntities).forEach(extendedDataEntity->{
            String errorMsg = IRegBillService.getInstance().terminateBatchValidate(extendedDataEntity.getDataEntity());
            if(StringUtils.isNotEmpty(errorMsg)) {
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }
}
