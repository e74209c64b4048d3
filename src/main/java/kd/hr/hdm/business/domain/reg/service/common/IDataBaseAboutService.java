/*
 * Exposes regularization category data through a static accessor that returns the single
 * package-private implementation.
 */
package kd.hr.hdm.business.domain.reg.service.common;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 转正相关的基础资料
 */
public interface IDataBaseAboutService {

    static IDataBaseAboutService getInstance() {
        return DataBaseAboutServiceImpl.INSTANCE;
    }

    /**
     * 全部转正分类（hdm_regcategory），分组（group）为其所属的转正意见
     */
    DynamicObject[] listRegCategory();
}
