// Stand-in for the HR SDK's PositionHrRepository: reads positions (hbpm_positionhr, versioned base
// data with id, boid, sourcevid) from the store.
package kd.sdk.hr.hbpm.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class PositionHrRepository {

    private static final PositionHrRepository INSTANCE = new PositionHrRepository();

    private PositionHrRepository() {
    }

    public static PositionHrRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return ORM.create().load("hbpm_positionhr", filters);
    }
}
