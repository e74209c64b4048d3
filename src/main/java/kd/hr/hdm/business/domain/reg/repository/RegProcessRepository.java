/*
 * Fetches regularization process records keyed by employee id. A null fields argument loads full
 * objects that can be saved later; otherwise only a projection is read. The single-employee lookup
 * reuses the batch query and picks its own key from the result map.
 */
package kd.hr.hdm.business.domain.reg.repository;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 转正记录（hdm_regprocess，每个员工一条：转正状态、征询状态与结果）仓储
 */
public final class RegProcessRepository {

    private static final RegProcessRepository INSTANCE = new RegProcessRepository();

    private static final String ENTITY = "hdm_regprocess";

    private RegProcessRepository() {
    }

    public static RegProcessRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 员工 id → 转正记录；fields 为 null 时整条加载（可修改后保存），否则只查所选字段
     */
    public Map<Long, DynamicObject> queryByEmployeeIds(List<Long> employeeIds, String[] fields) {
        QFilter[] filters = {new QFilter("employee", "in", employeeIds)};
        // The projection always starts with id and employee, so the map key can be read whatever
        // the caller lists. Example: fields {"regstatus"} selects "id,employee,regstatus".
        DynamicObject[] processes = fields == null ? ORM.create().load(ENTITY, filters)
                : ORM.create().query(ENTITY, "id,employee," + String.join(",", fields), filters).toArray(new DynamicObject[0]);
        // When several records share an employee, the first returned is kept and the later ones
        // are dropped instead of raising a duplicate-key error.
        return Arrays.stream(processes).collect(Collectors.toMap(process -> process.getLong("employee"), process -> process,
                (first, second) -> first));
    }

    /**
     * 员工的转正记录，没有时返回 null
     */
    public DynamicObject queryByEmployeeId(Long employeeId, String[] fields) {
        // Employees with no record have no key, so get returns null for them.
        return queryByEmployeeIds(Collections.singletonList(employeeId), fields).get(employeeId);
    }
}
