/*
 * Passes the whole list of wrapped bills to ParttimeValidateHelper.listCrossValidate in one call.
 * This class adds no error messages itself and does not use the data entity map.
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hdm.business.domain.parttime.validate.ParttimeValidateHelper;
import kd.hr.hdm.common.parttime.entity.DataValidate;

public class CrossValidator extends AbstractPartTimeValidator {

    @Override
    public void bizValidate(List<DataValidate<DynamicObject>> dataValidates, Map<Integer, ExtendedDataEntity> dataEntityMap) {
        ParttimeValidateHelper.listCrossValidate.accept(dataValidates);
    }
}
