/*
 * Singleton access to regularization consultation details on hdm_regaskdetails, going straight to
 * the ORM. It covers saving arrays, fetching one detail by id, and a per-assignment progress
 * summary. The summary counts the newest details whose status is "1030" against all newest
 * details.
 */
package kd.hr.hdm.business.domain.reg.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 转正征询明细（hdm_regaskdetails）仓储
 */
public final class RegAskDetailsRepository {

    private static final RegAskDetailsRepository REPOSITORY = new RegAskDetailsRepository();

    private static final String ENTITY = "hdm_regaskdetails";

    private RegAskDetailsRepository() {
    }

    public static RegAskDetailsRepository getRepository() {
        return REPOSITORY;
    }

    public void save(DynamicObject[] details) {
        ORM.create().save(details);
    }

    /**
     * 按 id 取明细；fields 为 null 时整条加载，否则只查所选字段；不存在时返回 null
     */
    public DynamicObject queryById(long id, String fields) {
        if (fields == null) {
            return ORM.create().loadSingle(id, ENTITY);
        }
        // The id filter yields at most one matching row here; the first row is taken, and an empty
        // result returns null.
        List<DynamicObject> rows = ORM.create().query(ENTITY, fields, new QFilter[]{new QFilter("id", "=", id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 任职 id → 征询完成进度“已反馈数/征询人数”（只计最新的征询明细）；没有征询的任职不在结果中
     */
    public Map<Long, String> getAskCompProgress(List<Long> assignmentIds) {
        // Only rows flagged isnewest are read, so older consultation rows do not add to either
        // count.
        QFilter filter = new QFilter("assignment", "in", assignmentIds).and("isnewest", "=", Boolean.TRUE);
        Map<Long, int[]> counts = new HashMap<>(assignmentIds.size());
        for (DynamicObject detail : ORM.create().query(ENTITY, "assignment,status", new QFilter[]{filter})) {
            // Each assignment gets one int[2]: index 0 counts rows with status "1030", index 1
            // counts every newest row.
            int[] count = counts.computeIfAbsent(detail.getLong("assignment"), key -> new int[2]);
            count[1]++;
            if ("1030".equals(detail.getString("status"))) {
                count[0]++;
            }
        }
        Map<Long, String> progress = new HashMap<>(counts.size());
        // Example: three newest rows for assignment 7, two of them "1030", give 7 → "2/3".
        // Assignments with no rows never enter counts, so they have no entry.
        counts.forEach((assignmentId, count) -> progress.put(assignmentId, count[0] + "/" + count[1]));
        return progress;
    }
}
