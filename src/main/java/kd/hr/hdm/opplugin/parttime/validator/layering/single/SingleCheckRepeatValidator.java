/*
 * Save-time repeat check for part-time records: the whole list of data validates goes to
 * ParttimeValidateHelper's part-time person repeat check, and the data entity map is not read.
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hdm.business.domain.parttime.validate.ParttimeValidateHelper;
import kd.hr.hdm.common.parttime.entity.DataValidate;

/**
 * @Description 保存时做重复校验
 */

public class SingleCheckRepeatValidator extends AbstractPartTimeValidator {

    @Override
    public void bizValidate(List<DataValidate<DynamicObject>> dataValidates, Map<Integer, ExtendedDataEntity> dataEntityMap) {
        // 人员兼职信息校验重复
        ParttimeValidateHelper.listPartPersonCheckRepeat.accept(dataValidates);
    }


}
