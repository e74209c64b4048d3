// Stand-in for the HR SDK's AdminOrgHrRepository: reads admin orgs (haos_adminorghr, versioned base
// data with id, boid, sourcevid) from the store.
package kd.sdk.hr.haos.business.repository;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class AdminOrgHrRepository {

    private static final String ENTITY = "haos_adminorghr";

    private static final AdminOrgHrRepository INSTANCE = new AdminOrgHrRepository();

    private AdminOrgHrRepository() {
    }

    public static AdminOrgHrRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return ORM.create().load(ENTITY, filters);
    }

    /** The orgs with the given ids, keyed by id. */
    public Map<Long, DynamicObject> getDynByIds(Set<Long> ids) {
        return Arrays.stream(loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)}))
                .collect(Collectors.toMap(org -> org.getLong("id"), Function.identity()));
    }
}
