// Stand-in for the HR platform's HRPIAssignmentRepository: the primary assignments (hrpi_assignment rows
// with isprimary true) of employees.
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIAssignmentRepository {

    public static DynamicObject[] queryPriAssignmentByEmpId(String selectFields, List<Long> employeeIds) {
        return new HRBaseServiceHelper("hrpi_assignment").query(selectFields, new QFilter[] {
            new QFilter("employee", "in", employeeIds), new QFilter("isprimary", "=", Boolean.TRUE)});
    }
}
