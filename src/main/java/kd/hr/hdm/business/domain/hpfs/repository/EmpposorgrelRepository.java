package kd.hr.hdm.business.domain.hpfs.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Reads the employees' position relations (任职经历, hrpi_empposorgrel).
 */
public final class EmpposorgrelRepository {

    private EmpposorgrelRepository() {
    }

    /**
     * The given fields of every position relation of these employees.
     */
    public static DynamicObject[] getEmpposorgrelsByEmpID(String selectFields, List<Long> employeeIds) {
        return ORM.create().query("hrpi_empposorgrel", selectFields,
                new QFilter[]{new QFilter("employee.id", "in", employeeIds)}).toArray(new DynamicObject[0]);
    }
}
