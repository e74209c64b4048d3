/*
 * Contract for filling batch regularization entries before save; getInstance returns the one
 * BatchRegServiceImpl.
 */
package kd.hr.hdm.business.application.reg.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 批量转正应用服务
 */
public interface IBatchRegService {

    static IBatchRegService getInstance() {
        return BatchRegServiceImpl.INSTANCE;
    }

    /**
     * 保存前补全分录（每行即一张转正单）：单据编号、单据状态、转正单类型、同步状态、试用期信息与转正分类
     */
    void fillDynamicObjectCollection4Save(DynamicObjectCollection entries);
}
