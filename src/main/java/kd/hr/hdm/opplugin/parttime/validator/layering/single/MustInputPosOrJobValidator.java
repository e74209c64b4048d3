/*
 * Passes the whole list of wrapped bills to ParttimeValidateHelper.listMustInpPosOrJobValidate in
 * a single call. This class adds no error messages itself and reads neither the data entity map
 * nor dataEntities.
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hdm.business.domain.parttime.validate.ParttimeValidateHelper;
import kd.hr.hdm.common.parttime.entity.DataValidate;

public class MustInputPosOrJobValidator extends AbstractPartTimeValidator {
    @Override
    public void bizValidate(List<DataValidate<DynamicObject>> dataValidates, Map<Integer, ExtendedDataEntity> dataEntityMap) {
        ParttimeValidateHelper.listMustInpPosOrJobValidate.accept(dataValidates);
    }
}
