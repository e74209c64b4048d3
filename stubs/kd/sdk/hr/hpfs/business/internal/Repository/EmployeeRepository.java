// Stand-in for the HR SDK's person-change EmployeeRepository: the primary assignments of employees,
// read from hrpi_assignment (employee, isprimary, isdeleted, org).
package kd.sdk.hr.hpfs.business.internal.Repository;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class EmployeeRepository {

    private EmployeeRepository() {
    }

    /** Employee id to its primary, not deleted assignment. */
    public static Map<Long, DynamicObject> queryPrimaryAssignmentByEmployeeIds(Set<Long> employeeIds) {
        DynamicObject[] assignments = ORM.create().load("hrpi_assignment",
            new QFilter[]{new QFilter("employee", "in", employeeIds), new QFilter("isprimary", "=", "1")});
        Map<Long, DynamicObject> result = new HashMap<>(assignments.length);
        for (DynamicObject assignment : assignments) {
            if (!assignment.getBoolean("isdeleted")) {
                result.putIfAbsent(assignment.getLong("employee"), assignment);
            }
        }
        return result;
    }
}
