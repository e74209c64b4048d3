/*
 * Saves a batch transfer bill, header and entries, as one object through a single shared instance.
 */
package kd.hr.hdm.business.domain.transfer.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * 批量调动单保存（如分录校验结果 entryvalidateresult）
 */
public final class TransferBatchRepository {

    private static final TransferBatchRepository INSTANCE = new TransferBatchRepository();

    private TransferBatchRepository() {
    }

    public static TransferBatchRepository getInstance() {
        return INSTANCE;
    }

    public void update(DynamicObject batchBill) {
        // The bill is wrapped in a one-element array for the ORM save.
        ORM.create().save(new DynamicObject[]{batchBill});
    }
}
