package kd.hr.hdm.business.infrastructure.client.haos;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Client of the organisation service (haos): reads admin orgs, versioned base data of
 * haos_adminorghr (id, boid, sourcevid, number, enable, belongcompany, versions valid from bsed to
 * bsled).
 */
public final class AdminOrgExternalService {

    private static final String ADMIN_ORG = "haos_adminorghr";

    private static final AdminOrgExternalService INSTANCE = new AdminOrgExternalService();

    private AdminOrgExternalService() {
    }

    public static AdminOrgExternalService getInstance() {
        return INSTANCE;
    }

    /**
     * The admin org records with these ids (id, boid, sourcevid), keyed by id.
     */
    public Map<Long, DynamicObject> queryAdminBoIdById(Set<Long> adminOrgIds) {
        return ORM.create().query(ADMIN_ORG, "id,boid,sourcevid", new QFilter[]{new QFilter("id", "in", adminOrgIds)})
                .stream().collect(Collectors.toMap(org -> org.getLong("id"), Function.identity()));
    }

    /**
     * The versions of these admin orgs valid on the date (today when null), whole records with
     * their belongcompany, keyed by boid.
     */
    public Map<Long, DynamicObject> queryAdminOrgDetailInfoByBoidToMap(List<Long> boids, Date date, String... fields) {
        return Arrays.stream(loadVersions(new QFilter("boid", "in", boids), date))
                .collect(Collectors.toMap(org -> org.getLong("boid"), Function.identity(), (first, other) -> first));
    }

    /**
     * The versions of the admin orgs with these numbers valid on the date (today when null), whole
     * records, keyed by number.
     */
    public Map<String, DynamicObject> queryAdminOrgDetailInfoByNumber(List<String> numbers, Date date, String... fields) {
        return Arrays.stream(loadVersions(new QFilter("number", "in", numbers), date))
                .collect(Collectors.toMap(org -> org.getString("number"), Function.identity(), (first, other) -> first));
    }

    private DynamicObject[] loadVersions(QFilter filter, Date date) {
        Date validDate = date == null ? new Date() : date;
        return ORM.create().load(ADMIN_ORG, new QFilter[]{filter, new QFilter("bsed", "<=", validDate),
            new QFilter("bsled", ">=", validDate)});
    }
}
