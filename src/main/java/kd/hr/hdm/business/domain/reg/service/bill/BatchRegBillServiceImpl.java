/*
 * Singleton behind IBatchRegBillService. It saves batch bills through BatchRegRepository and reads
 * one batch bill by id straight from the ORM.
 */
package kd.hr.hdm.business.domain.reg.service.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hdm.business.domain.reg.repository.BatchRegRepository;

/**
 * 批量转正单领域服务的实现
 */
final class BatchRegBillServiceImpl implements IBatchRegBillService {

    static final BatchRegBillServiceImpl INSTANCE = new BatchRegBillServiceImpl();

    private static final String BATCH_REG_BILL = "hdm_batchregbill";

    private BatchRegBillServiceImpl() {
    }

    /**
     * 保存批量单；分录行只把载入后改过的字段写回各自的转正单
     */
    @Override
    public void update(DynamicObject[] batchBills) {
        BatchRegRepository.getInstance().update(batchBills);
    }

    /**
     * 整单读取（含分录），所选字段都在其中
     */
    @Override
    public DynamicObject queryOne(String selectFields, long id) {
        // loadSingle reads the whole bill with its entries, so selectFields has no effect on what
        // is returned.
        return ORM.create().loadSingle(id, BATCH_REG_BILL);
    }
}
