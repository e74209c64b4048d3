/*
 * Runs the part-time license check over all bills in the operation and turns the resulting error
 * contexts into error messages. It extends AbstractValidator directly, so it builds its own list
 * of wrapped bills and its own index map. It then calls ParttimeValidateHelper.listLicenseCheck,
 * then showErrorMsg, and logs the elapsed time.
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.domain.parttime.validate.ParttimeValidateHelper;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.entity.DataValidateBuilder;
import kd.sdk.hr.hdm.common.enums.parttime.ValidateRangeEnum;

import org.apache.commons.lang3.time.StopWatch;

public class LicenseCheckValidator extends AbstractValidator {

    /**
     * 日志
     */
    protected static final Log LOGGER = LogFactory.getLog(AbstractPartTimeValidator.class);

    @Override
    public void validate() {
        String validatorClassName = this.getClass().getName();
        StopWatch stopWatch = new StopWatch(validatorClassName);
        stopWatch.start();
        List<ExtendedDataEntity> dataEntitiyList = new ArrayList<>(dataEntities.length);
        // This map from data entity index to entity lets showErrorMsg find the bill each
        // DataValidate belongs to.
        Map<Integer, ExtendedDataEntity> dataEntityMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            dataEntitiyList.add(dataEntity);
            dataEntityMap.put(dataEntity.getDataEntityIndex(), dataEntity);
        }
        List<DataValidate<DynamicObject>> dataValidates = DataValidateBuilder.builderExtendedDataEntityCollection(dataEntitiyList);

        ParttimeValidateHelper.listLicenseCheck.accept(dataValidates);

        // This must follow the helper call, because it reads the contexts the helper has just
        // filled in.
        showErrorMsg(dataValidates, dataEntityMap);

        stopWatch.stop();
        // StopWatch.getNanoTime reports nanoseconds, so the logged cost is in nanoseconds, not
        // milliseconds.
        LOGGER.info(validatorClassName + " finish ,cost time :{}", stopWatch.getNanoTime());
    }

    /**
     * Only contexts whose range is VALIDATE_ERROR become error messages, with map2String supplying
     * the text. Every other range is ignored without logging.
     */
    protected void showErrorMsg(List<DataValidate<DynamicObject>> dataValidates, Map<Integer, ExtendedDataEntity> dataEntityMap) {
        dataValidates.forEach(dataValidate -> {
            ValidateRangeEnum range = dataValidate.getValidatorContext().getRange();
            String errMsg = dataValidate.getValidatorContext().map2String();
            ExtendedDataEntity dataEntity = dataEntityMap.get(dataValidate.getDataEntityIndex());
            switch (range) {
                case VALIDATE_ERROR:
                    LOGGER.info("errMsg = {}",errMsg);
                    this.addErrorMessage(dataEntity, errMsg);
                    break;
                default:
                    break;
            }
        });
    }

}
