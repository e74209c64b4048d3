/*
 * Implements IDataBaseAboutService as one shared instance that loads regularization categories
 * from hdm_regcategory.
 */
package kd.hr.hdm.business.domain.reg.service.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * 转正基础资料服务的实现
 */
final class DataBaseAboutServiceImpl implements IDataBaseAboutService {

    static final DataBaseAboutServiceImpl INSTANCE = new DataBaseAboutServiceImpl();

    private DataBaseAboutServiceImpl() {
    }

    @Override
    public DynamicObject[] listRegCategory() {
        // No filter array is passed, so the load is not restricted by any condition.
        return ORM.create().load("hdm_regcategory", null);
    }
}
