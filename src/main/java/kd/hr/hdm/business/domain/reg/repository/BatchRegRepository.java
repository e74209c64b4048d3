/*
 * Singleton that saves batch regularization bills in one ORM save call, so the entry rows, which
 * are regularization bills, are saved with their batch.
 */
package kd.hr.hdm.business.domain.reg.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * 批量转正单（hdm_batchregbill）仓储；分录行即转正单，保存时一并保存
 */
public final class BatchRegRepository {

    private static final BatchRegRepository INSTANCE = new BatchRegRepository();

    private BatchRegRepository() {
    }

    public static BatchRegRepository getInstance() {
        return INSTANCE;
    }

    public void update(DynamicObject[] batchBills) {
        ORM.create().save(batchBills);
    }
}
