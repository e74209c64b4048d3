// Stand-in for the HR platform's HRDyObjectPropUtil: the id of a possibly empty reference.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {

    /** The object's id, 0 for null. */
    public static long getId(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }
}
