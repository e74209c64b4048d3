/*
 * Singleton repository for batch part-time bills: it loads them by id together with their entries
 * and saves them back in one ORM call.
 */
package kd.hr.hdm.business.domain.parttime.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 批量兼职申请单（hdm_batchparttimeapply）仓储；明细行即兼职申请单
 */
public final class ParttimeBatchRepository {

    private static final String ENTITY = "hdm_batchparttimeapply";

    private static final ParttimeBatchRepository INSTANCE = new ParttimeBatchRepository();

    private ParttimeBatchRepository() {
    }

    public static ParttimeBatchRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 按主键查询批量单（含明细行），至少带有 selectFields 中的字段
     */
    public DynamicObject[] query(String selectFields, List<Long> ids) {
        // Loads the full batch bills by id, so selectFields does not narrow what is read.
        return ORM.create().load(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 保存批量单（含明细行）
     */
    public void batchUpdate(List<DynamicObject> batchBills) {
        // A null or empty list returns early; otherwise the list is turned into an array for a
        // single save.
        if (batchBills == null || batchBills.isEmpty()) {
            return;
        }
        ORM.create().save(batchBills.toArray(new DynamicObject[0]));
    }
}
