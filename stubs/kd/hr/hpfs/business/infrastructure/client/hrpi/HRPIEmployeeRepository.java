// Stand-in for the HR platform's HRPIEmployeeRepository: employees (hrpi_employee) by id.
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIEmployeeRepository {

    public static DynamicObject[] getEmployeesById(List<Long> employeeIds) {
        return new HRBaseServiceHelper("hrpi_employee")
            .loadDynamicObjectArray(new QFilter("id", "in", employeeIds).toArray());
    }
}
