/*
 * Contract for saving batch part-time bills; getInstance returns the one eagerly created
 * ParttimeBatchService.
 */
package kd.hr.hdm.business.application.parttime.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量兼职申请单应用服务
 */
public interface IParttimeBatchService {

    static IParttimeBatchService getInstance() {
        return ParttimeBatchService.INSTANCE;
    }

    /**
     * 保存批量单及其明细行（明细行即兼职申请单）
     */
    void batchUpdate(List<DynamicObject> batchBills);
}
