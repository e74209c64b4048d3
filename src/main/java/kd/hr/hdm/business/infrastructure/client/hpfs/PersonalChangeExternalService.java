package kd.hr.hdm.business.infrastructure.client.hpfs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Client of the personnel change service (hpfs). Personnel changes are hpfs_chgrecord records
 * (employee, affaction: the change action with its name, billno, effectdate). Which actions check
 * each other is configured in hpfs_crossvalidrule rows (affaction: the action asked for,
 * crossaction: the action of an existing change, crossvalidnoti: who is told, "3" both sides).
 */
public final class PersonalChangeExternalService {

    private static final PersonalChangeExternalService INSTANCE = new PersonalChangeExternalService();

    private PersonalChangeExternalService() {
    }

    public static PersonalChangeExternalService getInstance() {
        return INSTANCE;
    }

    /**
     * Checks each asked change (billNo, actionId, effectTime in ms, employeeId) against the
     * employee's other personnel changes whose action a rule pairs with the asked one. Returns
     * success true and, under data, per employee id one map per such change: billNoSource (the
     * asked bill), billNo, actionName, effectTime (ms), crossValidNoti, and crossValidRes "1" when
     * that change takes effect on or after the asked day (dates overlap), else "0".
     */
    public Map<String, Object> crossValidateBatch(List<Map<String, Object>> params) {
        Set<Long> employeeIds = params.stream().map(param -> Long.valueOf(String.valueOf(param.get("employeeId"))))
                .collect(Collectors.toSet());
        DynamicObject[] changes = ORM.create().load("hpfs_chgrecord",
                new QFilter[]{new QFilter("employee", "in", employeeIds)});
        List<DynamicObject> rules = ORM.create().query("hpfs_crossvalidrule", "affaction,crossaction,crossvalidnoti", null);
        Map<Long, List<Map<String, Object>>> resultByEmployee = new HashMap<>(employeeIds.size());
        for (Map<String, Object> param : params) {
            long employeeId = Long.parseLong(String.valueOf(param.get("employeeId")));
            long actionId = Long.parseLong(String.valueOf(param.get("actionId")));
            String billNo = (String) param.get("billNo");
            Date effectDate = new Date((Long) param.get("effectTime"));
            List<Map<String, Object>> results = resultByEmployee.computeIfAbsent(employeeId, key -> new ArrayList<>());
            for (DynamicObject change : changes) {
                if (change.getLong("employee") != employeeId || HRStringUtils.equals(change.getString("billno"), billNo)) {
                    continue;
                }
                long changeActionId = change.getLong("affaction.id");
                rules.stream()
                        .filter(rule -> rule.getLong("affaction") == actionId && rule.getLong("crossaction") == changeActionId)
                        .findFirst()
                        .ifPresent(rule -> {
                            Date changeEffectDate = change.getDate("effectdate");
                            Map<String, Object> result = new HashMap<>(8);
                            result.put("billNoSource", billNo);
                            result.put("billNo", change.getString("billno"));
                            result.put("actionName", change.getString("affaction.name"));
                            result.put("effectTime", changeEffectDate.getTime());
                            result.put("crossValidNoti", rule.getString("crossvalidnoti"));
                            result.put("crossValidRes", HRDateTimeUtils.dayBefore(changeEffectDate, effectDate) ? "0" : "1");
                            results.add(result);
                        });
            }
        }
        Map<String, Object> response = new HashMap<>(2);
        response.put("success", Boolean.TRUE);
        response.put("data", resultByEmployee);
        return response;
    }
}
