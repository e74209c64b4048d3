/*
 * Pairs one bill with the ValidateContext that collects its check failures, so both can be passed
 * around as a single immutable holder.
 */
package kd.hr.hdm.business.application.transfer.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 待校验的单据与其校验上下文
 */
public class DataDiv {

    private final DynamicObject dynamicObject;

    private final ValidateContext validatorContext;

    public DataDiv(DynamicObject dynamicObject, ValidateContext validatorContext) {
        this.dynamicObject = dynamicObject;
        this.validatorContext = validatorContext;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public ValidateContext getValidatorContext() {
        return validatorContext;
    }
}
