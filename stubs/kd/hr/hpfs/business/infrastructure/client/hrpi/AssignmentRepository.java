// Stand-in for the HR platform's hrpi AssignmentRepository: employees' post relations (hrpi_empposorgrel)
// and primary assignments (hrpi_assignment with isprimary true).
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AssignmentRepository {

    private static final AssignmentRepository INSTANCE = new AssignmentRepository();

    public static AssignmentRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getEmpposorgrelsByEmpID(List<Long> employeeIds) {
        return new HRBaseServiceHelper("hrpi_empposorgrel")
            .loadDynamicObjectArray(new QFilter("employee", "in", employeeIds).toArray());
    }

    public DynamicObject[] getPrimaryAssignments(List<Long> employeeIds) {
        return HRPIAssignmentRepository.queryPriAssignmentByEmpId("id,employee,isdeleted,assignmentstatus", employeeIds);
    }
}
