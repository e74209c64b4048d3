// Stand-in for the HR SDK's RepositoryUtils: reads any entity from the store, whole objects when no
// field list is given, else rows holding the listed fields.
package kd.sdk.hr.hpfs.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class RepositoryUtils {

    private RepositoryUtils() {
    }

    public static DynamicObject[] queryDynamicObjects(String entity, String fields, QFilter[] filters) {
        if (fields == null || fields.trim().isEmpty()) {
            return ORM.create().load(entity, filters);
        }
        return ORM.create().query(entity, fields, filters).toArray(new DynamicObject[0]);
    }

    /** The first match, or null. */
    public static DynamicObject queryDynamicObject(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objs = queryDynamicObjects(entity, fields, filters);
        return objs.length == 0 ? null : objs[0];
    }
}
