/*
 * Singleton repository for hdm_regbasebill with three operations: full loads for editing,
 * read-only field projections, and batch save. RegApplyRepository and the bill service's queries
 * use the full load, while the open-bill checks use the projection.
 */
package kd.hr.hdm.business.domain.reg.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 转正单（hdm_regbasebill）仓储
 */
public final class RegBaseBillRepository {

    private static final RegBaseBillRepository INSTANCE = new RegBaseBillRepository();

    private static final String ENTITY = "hdm_regbasebill";

    private RegBaseBillRepository() {
    }

    public static RegBaseBillRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 整单加载，可修改后保存
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return ORM.create().load(ENTITY, filters);
    }

    /**
     * 只读查询所选字段
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        // The ORM result list is turned into an array so both read methods return the same type.
        return ORM.create().query(ENTITY, selectFields, filters).toArray(new DynamicObject[0]);
    }

    public void update(DynamicObject[] bills) {
        // An empty array returns at once without an ORM save call.
        if (bills.length == 0) {
            return;
        }
        ORM.create().save(bills);
    }
}
