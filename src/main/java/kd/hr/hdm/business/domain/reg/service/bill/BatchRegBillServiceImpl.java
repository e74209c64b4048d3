package kd.hr.hdm.business.domain.reg.service.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
     * 保存单头字段；分录行即转正单，由转正单自身的操作保存，这里按库中的现值保存，不用调用方手里可能已过时的行
     */
    @Override
    public void update(DynamicObject[] batchBills) {
        List<DynamicObject> toSave = new ArrayList<>(batchBills.length);
        for (DynamicObject batchBill : batchBills) {
            DynamicObject stored = ORM.create().loadSingle(batchBill.getPkValue(), BATCH_REG_BILL);
            if (stored == null) {
                toSave.add(batchBill);
                continue;
            }
            for (String field : batchBill.getDataEntityType().getProperties().keySet()) {
                Object value = batchBill.get(field);
                if (value != null && !(value instanceof DynamicObjectCollection)) {
                    stored.set(field, value);
                }
            }
            toSave.add(stored);
        }
        BatchRegRepository.getInstance().update(toSave.toArray(new DynamicObject[0]));
    }

    /**
     * 整单读取（含分录），所选字段都在其中
     */
    @Override
    public DynamicObject queryOne(String selectFields, long id) {
        return ORM.create().loadSingle(id, BATCH_REG_BILL);
    }
}
