// Stand-in for the HR platform's IAssignmentApplicationService: personnel card fields of assignments,
// from hrpi_assignment (company, employee.name) and the assignment's post relation (the
// hrpi_empposorgrel row whose assignment is it).
package kd.hrmp.hrpi.business.application.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IAssignmentApplicationService {

    static IAssignmentApplicationService getInstance() {
        return AssignmentApplicationService.INSTANCE;
    }

    /**
     * Per assignment id: company_id, company_number, company_name, empposorgrel_id and name (the
     * employee's). Ids without an assignment are left out.
     */
    Map<Long, Map<String, Object>> queryCardFields(List<Long> assignmentIds);
}

final class AssignmentApplicationService implements IAssignmentApplicationService {

    static final AssignmentApplicationService INSTANCE = new AssignmentApplicationService();

    @Override
    public Map<Long, Map<String, Object>> queryCardFields(List<Long> assignmentIds) {
        Map<Long, Long> relByAssignment = new HashMap<>();
        for (DynamicObject rel : new HRBaseServiceHelper("hrpi_empposorgrel")
            .queryOriginalArray("id,assignment", new QFilter("assignment", "in", assignmentIds).toArray())) {
            relByAssignment.putIfAbsent(rel.getLong("assignment"), rel.getLong("id"));
        }
        Map<Long, Map<String, Object>> cards = new HashMap<>();
        for (DynamicObject assignment : new HRBaseServiceHelper("hrpi_assignment")
            .loadDynamicObjectArray(new QFilter("id", "in", assignmentIds).toArray())) {
            long id = assignment.getLong("id");
            DynamicObject company = assignment.getDynamicObject("company");
            Map<String, Object> card = new HashMap<>();
            card.put("company_id", company == null ? null : company.getLong("id"));
            card.put("company_number", company == null ? null : company.getString("number"));
            card.put("company_name", company == null ? null : company.getString("name"));
            card.put("empposorgrel_id", relByAssignment.get(id));
            card.put("name", assignment.getString("employee.name"));
            cards.put(id, card);
        }
        return cards;
    }
}
