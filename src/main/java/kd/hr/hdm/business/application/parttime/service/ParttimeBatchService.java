/*
 * Implements IParttimeBatchService by passing the batch bills straight to ParttimeBatchRepository.
 * It keeps no state, and its one instance is created eagerly and reached only through
 * IParttimeBatchService.getInstance().
 */
package kd.hr.hdm.business.application.parttime.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeBatchRepository;

/**
 * IParttimeBatchService 的实现，由 IParttimeBatchService.getInstance() 提供
 */
final class ParttimeBatchService implements IParttimeBatchService {

    static final ParttimeBatchService INSTANCE = new ParttimeBatchService();

    private ParttimeBatchService() {
    }

    @Override
    public void batchUpdate(List<DynamicObject> batchBills) {
        ParttimeBatchRepository.getInstance().batchUpdate(batchBills);
    }
}
