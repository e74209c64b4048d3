package kd.hr.hdm.business.domain.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Field helpers for bills.
 */
public final class FieldUtil {

    private FieldUtil() {
    }

    /**
     * Sets the value only when the field has none yet (null or empty text).
     */
    public static void setDefaultValue(DynamicObject dataEntity, String field, Object value) {
        Object current = dataEntity.get(field);
        if (current == null || "".equals(current)) {
            dataEntity.set(field, value);
        }
    }
}
