/*
 * Entry point for batch regularization bills. getInstance hands out the single package-private
 * implementation, which saves batches and reads one batch by id.
 */
package kd.hr.hdm.business.domain.reg.service.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量转正单（hdm_batchregbill）领域服务
 */
public interface IBatchRegBillService {

    static IBatchRegBillService getInstance() {
        return BatchRegBillServiceImpl.INSTANCE;
    }

    /**
     * 保存批量转正单（分录即转正单，随之保存）
     */
    void update(DynamicObject[] batchBills);

    /**
     * 按 id 读取已保存的批量转正单，不存在时返回 null
     */
    DynamicObject queryOne(String selectFields, long id);
}
