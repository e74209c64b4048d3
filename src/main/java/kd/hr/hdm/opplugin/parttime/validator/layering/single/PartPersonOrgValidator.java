/*
 * The bizValidate body is empty, so this validator checks nothing and never adds an error,
 * whatever bills it receives.
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hdm.common.parttime.entity.DataValidate;

public class PartPersonOrgValidator extends AbstractPartTimeValidator {
    @Override
    public void bizValidate(List<DataValidate<DynamicObject>> dataValidates, Map<Integer, ExtendedDataEntity> dataEntityMap) {

    }
}
