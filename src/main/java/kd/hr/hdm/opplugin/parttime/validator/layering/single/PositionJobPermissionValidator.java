/*
 * Hands the wrapped bills to the inherited validatePositionJob and does no checking of its own.
 * The data entity map is not used.
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hdm.common.parttime.entity.DataValidate;

public class PositionJobPermissionValidator extends AbstractPartTimeValidator{


    @Override
    public void bizValidate(List<DataValidate<DynamicObject>> dataValidates, Map<Integer, ExtendedDataEntity> dataEntityMap) {
        validatePositionJob(dataValidates);
    }
}
