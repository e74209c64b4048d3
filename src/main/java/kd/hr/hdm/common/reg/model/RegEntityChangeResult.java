package kd.hr.hdm.common.reg.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 生效前检测到的任职变化：单据 id → 员工当前任职的 {adminorg, position, job} id。
 * 只记录与单据上“变动前任职”不一致的单据。
 */
public final class RegEntityChangeResult {

    private final Map<Long, Map<String, Long>> changedAssignments = new HashMap<>(16);

    public Map<Long, Map<String, Long>> getChangedAssignments() {
        return changedAssignments;
    }
}
