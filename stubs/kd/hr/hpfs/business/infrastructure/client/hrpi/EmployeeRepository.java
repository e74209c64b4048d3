// Stand-in for the HR platform's hrpi EmployeeRepository: employees' job relations (hrpi_empjobrel) and
// whether an employee is hired: the employee's current entry relation (hrpi_empentrel with
// iscurrentdata true) has a labour-relation status (laborrelstatus) marked ishired.
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EmployeeRepository {

    public static DynamicObject[] getEmpJobRel(String selectFields, List<Long> employeeIds) {
        return new HRBaseServiceHelper("hrpi_empjobrel")
            .query(selectFields, new QFilter("employee", "in", employeeIds).toArray());
    }

    public static boolean empIsHired(long employeeId) {
        DynamicObject[] entRels = new HRBaseServiceHelper("hrpi_empentrel").query("laborrelstatus.ishired",
            new QFilter[] {new QFilter("employee", "=", employeeId), new QFilter("iscurrentdata", "=", "1")});
        return Arrays.stream(entRels).anyMatch(entRel -> entRel.getBoolean("laborrelstatus.ishired"));
    }
}
