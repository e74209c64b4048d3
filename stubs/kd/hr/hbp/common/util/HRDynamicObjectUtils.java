// Stand-in for the HR platform's HRDynamicObjectUtils: copying values between objects of different entities.
package kd.hr.hbp.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    /**
     * Copies each value of src whose name is a property of dst's entity. An entity whose field list
     * is not declared (entities.properties) takes every value of src.
     */
    public static void copy(DynamicObject src, DynamicObject dst) {
        Set<String> targetProps = dst.getDataEntityType().getProperties().keySet();
        src.getValues().forEach((name, value) -> {
            if (targetProps.isEmpty() || targetProps.contains(name)) {
                dst.set(name, value);
            }
        });
    }
}
