/*
 * Passes the full list of wrapped bills to ParttimeValidateHelper.listQuitValidate in one call.
 * This class adds no error messages of its own and does not use the data entity map.
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hdm.business.domain.parttime.validate.ParttimeValidateHelper;
import kd.hr.hdm.common.parttime.entity.DataValidate;

public class QuitValidator extends AbstractPartTimeValidator {

    @Override
    public void bizValidate(List<DataValidate<DynamicObject>> dataValidates, Map<Integer, ExtendedDataEntity> dataEntityMap) {
        ParttimeValidateHelper.listQuitValidate.accept(dataValidates);
    }

}
