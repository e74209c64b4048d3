package kd.hr.hdm.business.domain.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.hr.hdm.business.infrastructure.client.hpfs.PersonalChangeExternalService;

/**
 * Personnel change checks shared by the change bills.
 */
public final class PerChgBizUtils {

    private PerChgBizUtils() {
    }

    /**
     * Cross-checks the asked changes (billNo, actionId, effectTime, employeeId) with the personnel
     * change service and returns, per employee id, only the existing changes whose dates overlap
     * the asked one (billNoSource, billNo, actionName, crossValidNoti, ...).
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, List<Map<String, Object>>> getBatchCrossValidateResult(List<Map<String, Object>> params) {
        Map<Long, List<Map<String, Object>>> resultByEmployee = (Map<Long, List<Map<String, Object>>>)
                PersonalChangeExternalService.getInstance().crossValidateBatch(params).get("data");
        Map<Long, List<Map<String, Object>>> overlaps = new HashMap<>(resultByEmployee.size());
        resultByEmployee.forEach((employeeId, results) -> overlaps.put(employeeId, results.stream()
                .filter(result -> "1".equals(result.get("crossValidRes")))
                .collect(Collectors.toList())));
        return overlaps;
    }
}
