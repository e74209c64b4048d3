// Stand-in for the HR SDK's EmpentrelRepository: the current employment (entry) relations of employees,
// read from hrpi_empentrel (employee, entrydate, iscurrentdata).
package kd.sdk.hr.hpfs.business.internal.Repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class EmpentrelRepository {

    private EmpentrelRepository() {
    }

    public static DynamicObject[] queryBysEmployeeIds(Set<Long> employeeIds) {
        return ORM.create().load("hrpi_empentrel", new QFilter[]{new QFilter("employee", "in", employeeIds),
            new QFilter("iscurrentdata", "=", "1")});
    }
}
