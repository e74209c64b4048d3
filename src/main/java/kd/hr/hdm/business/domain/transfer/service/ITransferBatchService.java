/*
 * Queries batch transfer bills through a shared package-private implementation bound to the entity
 * named by BatchTransferBillRepository.
 */
package kd.hr.hdm.business.domain.transfer.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.transfer.repository.BatchTransferBillRepository;

/**
 * 批量调动单领域服务
 */
public interface ITransferBatchService {

    static ITransferBatchService getInstance() {
        return TransferBatchServiceImpl.INSTANCE;
    }

    /**
     * 按条件读取批量调动单（含分录）
     */
    DynamicObject[] query(String selectFields, QFilter[] filters);
}

final class TransferBatchServiceImpl implements ITransferBatchService {

    static final ITransferBatchService INSTANCE = new TransferBatchServiceImpl();

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        // Loads whole batch bills from hdm_transferbatch that match the given filters.
        return ORM.create().load(BatchTransferBillRepository.ENTITY, filters);
    }
}
