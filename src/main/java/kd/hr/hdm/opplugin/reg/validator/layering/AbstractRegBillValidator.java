/*
 * Runs a two-stage check on each bill: validate gives every bill to the subclass's bizValidate
 * along with a fresh map of WARNING and ERROR lists. showMessage then turns those lists into
 * messages on the same entity, so subclasses only fill the lists.
 */
package kd.hr.hdm.opplugin.reg.validator.layering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;
import kd.sdk.hr.common.validator.AbstractLayeringBaseValidator;

/**
 * DESC : 转正单头校验基础类
 */
public abstract class AbstractRegBillValidator extends AbstractLayeringBaseValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject regBill = extendedDataEntity.getDataEntity();

            // A new map for each bill, seeded with both keys, so bizValidate can append to either
            // list without null checks and messages never carry over between bills.
            Map<String, List<String>> errorMap = new HashMap<>();
            errorMap.put(RegBillServiceEnum.WARNING.getCode(), new ArrayList<>());
            errorMap.put(RegBillServiceEnum.ERROR.getCode(), new ArrayList<>());

            // 校验
            bizValidate(regBill, errorMap);

            // 显示错误信息
            showMessage(extendedDataEntity, errorMap);
        }
    }

    /**
     * Package-private, so implementations must sit in this package; they report by appending to
     * the lists in errorMap.
     */
    abstract void bizValidate(DynamicObject regBill, Map<String, List<String>> errorMap);

    /**
     * 显示错误信息
     *
     * @param extendedDataEntity
     * @param errorMap
     */
    protected void showMessage(ExtendedDataEntity extendedDataEntity,
                               Map<String, List<String>> errorMap) {
        // Errors win: if the ERROR list has entries, all of them are reported and the method
        // returns, so that bill's warnings are dropped. For example, one error plus two warnings
        // yields a single error message.
        List<String> errorList = errorMap.get(RegBillServiceEnum.ERROR.getCode());
        if (!CollectionUtils.isEmpty(errorList)) {
            for (String info : errorList) {
                this.addErrorMessage(extendedDataEntity, info);
            }
            return;
        }

        List<String> warnList = errorMap.get(RegBillServiceEnum.WARNING.getCode());
        if (!CollectionUtils.isEmpty(warnList)) {
            for (String info : warnList) {
                this.addWarningMessage(extendedDataEntity, info);
            }
        }
    }
}
